/*
 * Moves app messages between the phone and the Pebble watch app through PebbleKit, keeping all
 * state in static fields. OutMessages are serialized by queueMessage into DataPackets in
 * packetQueue; a timer task started by startListeningForMessages sends at most one packet per 35
 * ms tick while the watch app status is RUNNING or UNKNOWN, and the ack and nack receivers settle
 * packets by transaction id. Incoming dictionaries reach dataReceiver, which builds InMessages
 * through inMsgMap, drops repeats of the previous transmission, handles launch, close and desync
 * itself, then forwards each message to listeners and acks. Each method here that touches
 * packetQueue holds one ReentrantLock, and startListeningForMessages must run before anything else
 * because it builds inMsgMap and registers the receivers.
 */
package com.cymenex.pebble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymenex.UIStructs.ResourceBundle;
import com.cymenex.UIStructs.ResourceObserver;
import com.cymenex.UIStructs.Window;
import com.cymenex.app.CymenexApplication;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Profiler;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;
import com.splunk.mint.Mint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/*
	Handle sending and receiving of OutMessages and InMessages between the phone and the Pebble.

    Upon calling createBuffer on an OutMessage, a ByteBuffer is returned that contains the serialized version of that OutMessage.
    The queueMessage method uses the createBuffer to fill in DataPackets for sending.

    All incoming data hits PebbleIO.dataReceiver first.  There it is converted from raw bytes sent from the Pebble into InMessages.
        Some InMessages are handled by PebbleIO, such as PebbleAppLaunched.
        All InMessages are then passed on to the registered InMessageListeners.
 */
public class PebbleIO {
    // Used for determining if/when to prompt the user to download our latest Android app and/or Pebble app.
    public static final int MIN_PEBBLE_APP_VERSION = 16;
    /**
     * Only returned by getBundledPebbleAppVersion; the launch check in dataReceiver compares
     * against MIN_PEBBLE_APP_VERSION alone.
     */
    public static final int BUNDLED_PEBBLE_APP_VERSION = 19;

    public static int getMinPebbleAppVersion() { return MIN_PEBBLE_APP_VERSION; }
    public static int getBundledPebbleAppVersion() { return BUNDLED_PEBBLE_APP_VERSION; }

    /**
     * When a nacked packet's failed-attempt count reaches 7, it gets a critical error and the
     * watch app status becomes TIMEOUT.
     */
    public static final int MAX_FAILED_ATTEMPTS = 7;
    /**
     * Each packet's whole payload travels as one byte array under this single dictionary key.
     */
    public static final byte DICT_IO_STREAM_KEY = 100;
    public static final UUID APP_UUID = UUID.fromString("5fac5889-2670-4643-8257-b073877d63ce");
    public static final ByteOrder endianess = ByteOrder.LITTLE_ENDIAN;

    /**
     * Calls go only to the one observer stored by addObserver, and each call site checks it for
     * null first.
     */
    public interface PebbleObserver {
        public void onPebbleAppLaunched(int pebbleAppVersion, int minAndroidAppVersionCode);
        public void onPebbleAppNeedsUpdate(int currentAppVersion, int requiredAppVersion);
        public void onPebbleAppTimeout();
        public void onPebbleAppResumed();
        public void onPebbleAppClosed(boolean timeout);
        public void onWatchConnected();
        public void onWatchDisconnected();
        public void onAndroidAppNeedsUpdate(int requiredAppVersionCode);
        public void onCommunicationRestarted(String errorMsg);
    }

    // Conservative status of the watch app.  Only becomes 'RUNNING' once a message is received from the Pebble or the app reports it was launched.
    public enum WatchAppStatus {
        RUNNING,
        TIMEOUT,
        UNKNOWN,
        CLOSED
    }

    static private PebbleObserver observer;

    /**
     * Oldest packet first, and new messages are appended at the tail. Packets leave only when
     * acked, cleared or popped by a reboot listener, so in-flight packets stay here until settled.
     */
    static ArrayList<DataPacket> packetQueue = new ArrayList<DataPacket>();
    /**
     * Set once in startListeningForMessages; the timer task fetches
     * CymenexApplication.getAppContext instead of using it.
     */
    static Context storedContext;

    static ArrayList<InMessageListener> inMessageListeners = new ArrayList<>();

    /**
     * Maps a message key byte to the InMessage class built by reflection. It is null until
     * startListeningForMessages fills it, which happens before the data receiver is registered.
     */
    static HashMap<Byte, Class<?>> inMsgMap;

    private static boolean initialized = false;
    private static boolean isWatchConnected = true;  // assume true, until we receive a message that it's false.
    private static boolean isWatchAppInstalled = false;  // becomes true once we receive an ack or data from the watch app.
    /**
     * Volatile because the timer thread reads it while the receivers and public methods write it.
     * Sending happens only in RUNNING or UNKNOWN.
     */
    private static volatile WatchAppStatus watchAppStatus = WatchAppStatus.UNKNOWN;

    private static Timer timer;
    private static TimerTask tickQueue;
    /**
     * Epoch milliseconds of the last successful communication; the tick calls onTimeout once the
     * gap exceeds heartbeatTimeoutLimit.
     */
    private static volatile long heartbeatTimer = new Date().getTime();
    /**
     * Zero means no relaunch is pending; otherwise this is the epoch-millisecond time at or after
     * which the tick reboots the watch app.
     */
    private static long relaunchPebbleAppTime = 0;
    private static final long TICK_FREQUENCY = 35; // In MILLISECONDS

    private static final long heartbeatInterval = 2 * 60; // In SECONDS
    /**
     * The only heartbeat value the phone checks itself: 300 s, compared in milliseconds by the
     * tick. The other heartbeat values are just sent to the watch in SetHeartbeatOutMessage.
     */
    private static final long heartbeatTimeoutLimit = 5 * 60; // In SECONDS
    private static final short heartbeatOnFailureInterval = 1; // In SECONDS
    private static final short heartbeatOnTimeoutInterval = 2 * 60; // In SECONDS
    private static final short heartbeatNumRetriesBeforeTimeout = 3;

    /**
     * Counts packets marked sending but not yet acked; once 10 are outstanding,
     * sendFirstQueuedPacket sends nothing more.
     */
    private static final int MAX_IN_FLIGHT_MESSAGES = 10;

    /**
     * Messages deserialized from the previous data transmission, matched by key and token to spot
     * repeats. Each receipt replaces it, even with an empty list.
     */
    private static ArrayList<InMessage> lastReceivedMessages;

    /**
     * Must be reentrant because queueMessage holds it while getAvailablePacket locks it again.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /*
        Connection changes update watchAppStatus, which governs whether queued packets are sent at all.
     */
    private static BroadcastReceiver watchStatusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
        // A null action matches neither branch, so the intent is ignored.
        if (intent.getAction() != null && intent.getAction().equals("com.getpebble.action.PEBBLE_CONNECTED")) {
            onPebbleConnected();
        } else if (intent.getAction() != null && intent.getAction().equals("com.getpebble.action.PEBBLE_DISCONNECTED")) {
            onPebbleDisconnected();
        }
        }
    };

    private static void onPebbleConnected() {
        isWatchConnected = true;
        // Resetting to UNKNOWN rather than RUNNING lets the tick send queued packets again before
        // the watch app confirms it is running.
        watchAppStatus = PebbleIO.WatchAppStatus.UNKNOWN;
        if (observer != null) {
            observer.onWatchConnected();
        }
    }

    private static void onPebbleDisconnected() {
        isWatchConnected = false;
        // With isWatchConnected false the tick does nothing at all, including pending relaunches,
        // until a connect broadcast arrives.
        watchAppStatus = PebbleIO.WatchAppStatus.CLOSED;
        if (observer != null) {
            observer.onWatchDisconnected();
        }
    }

    private static PebbleKit.PebbleAckReceiver ackReceiver = new PebbleKit.PebbleAckReceiver(APP_UUID) {
        @Override
        public void receiveAck(Context c, int transactionId) {
            // Sets the installed flag even when the transaction id matches no queued packet.
            isWatchAppInstalled = true; // An ack can only come from the installed watch app
            lock.lock();
            try {
                for(int i = 0; i < packetQueue.size(); i++) {
                    // Only the first packet with this id is settled. An ack for an id that a later
                    // packet used in an earlier failed send is just logged, and an unknown id is
                    // ignored; the finally block still unlocks after the early return.
                    if (packetQueue.get(i).transactionId == transactionId) {
                        packetQueue.get(i).onDelivered(c);
                        // Removing the packet frees one in-flight slot for the next tick.
                        packetQueue.remove(i);
                        return;
                    } else if (packetQueue.get(i).hasFailedWithTransactionId(transactionId)) {
                        Log.e("CymenexJS", "Received ack on a failed transactionId: " + transactionId);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    };

    private static PebbleKit.PebbleNackReceiver nackReceiver = new PebbleKit.PebbleNackReceiver(APP_UUID) {
        @Override
        public void receiveNack(Context c, int transactionId) {
            // A nack never removes the packet here; it records the failure on the packet and may
            // escalate it.
            lock.lock();
            try {
                for(int i = 0; i < packetQueue.size(); i++) {
                    DataPacket p = packetQueue.get(i);
                    if (p.transactionId == transactionId) {
                        p.onFailed(c);
                        // In TIMEOUT the first nack is already critical. Otherwise, for example,
                        // the 7th failure of a packet raises a critical error and moves the app to
                        // TIMEOUT, which stops the tick from sending.
                        if(watchAppStatus == WatchAppStatus.TIMEOUT) { // If you're dead, might as well just drop everything.
                            p.onCriticalError(c);
                        } else if (p.getNumFailedAttempts() >= MAX_FAILED_ATTEMPTS) {
                            p.onCriticalError(c);
                            onTimeout(c);
                        }
                        return;
                    }
                }

            } finally {
                lock.unlock();
            }
        }
    };

    private static PebbleKit.PebbleDataReceiver dataReceiver = new PebbleKit.PebbleDataReceiver(APP_UUID) {
        @Override
        public void receiveData(final Context c, final int transactionId, final PebbleDictionary data) {

            // Receiving data proves the watch app is installed and running.
            isWatchAppInstalled = true;
            // Any received dictionary resets the heartbeat and marks the app RUNNING before its
            // contents are parsed.
            onSuccessfulCommunication(c);

            ArrayList<InMessage> curInMessages = new ArrayList<>();
            ArrayList<InMessage> messagesToSend = new ArrayList<>();
            Iterator<PebbleTuple> payloadIt = data.iterator();
            while(payloadIt.hasNext()){
                PebbleTuple tuple = payloadIt.next();

                // Heartbeat tuples carry no message; their only effect is the heartbeat reset
                // above.
                if (tuple.key != PebbleMessage.MessageKey.KEY_HEARTBEAT.value()) {

                    InMessage newMsg;
                    // Narrowed to byte to match inMsgMap's Byte keys; a key above 127 wraps to a
                    // negative byte.
                    Byte msgKey = (byte)tuple.key;

                    Class<?> msgClass = inMsgMap.get(msgKey);
                    if (msgClass != null) {
                        try {
                            // Needs an accessible no-argument constructor. A failure here or in
                            // deserialize drops only this tuple, and parsing continues with the
                            // rest.
                            newMsg = (InMessage)msgClass.newInstance();
                            newMsg.deserialize(data.getBytes(tuple.key));
                            // Repeats go into curInMessages too, so the next comparison sees the
                            // full previous transmission.
                            curInMessages.add(newMsg);

                            // The watch sometimes sends the same messages again; skip those already seen in the previous transmission.
                            boolean addToSend = true;
                            if (lastReceivedMessages != null) {
                                for (final InMessage prevMsg : lastReceivedMessages) {
                                    // A message counts as a repeat when any previous message has
                                    // the same key and token. For example, a previous key K with
                                    // token 9 causes an incoming key K with token 9 to be skipped,
                                    // while token 10 passes.
                                    if (prevMsg.getKey() == newMsg.getKey() && prevMsg.getToken() == newMsg.getToken()) {
                                        Log.e("CymenexJS", "Received same Pebble message twice");
                                        addToSend = false;
                                    }
                                }
                            }
                            if (addToSend) {
                                messagesToSend.add(newMsg);
                            }
                        } catch (Exception e) {
                            AWException.log(e);
                            Log.e("CymenexJS", "Error instantiating InMessage: " + e.getMessage());
                        }
                    } else {
                        Log.e("CymenexJS", "No InMessage for " + tuple.key);
                    }
                }

            }
            // Used for checking for duplicate Pebble messages.
            PebbleIO.lastReceivedMessages = curInMessages;

            // Handling starts only after the whole dictionary is parsed, in tuple order.
            for (final InMessage curMsg: messagesToSend) {

                // Launch clears the queue and checks versions in order. For example, watch version
                // 15 is below 16, so only the watch-update path runs; otherwise a required Android
                // code above the current one takes the Android-update path; only if both pass is
                // the app treated as launched.
                if (curMsg.getKey() == PebbleMessage.MessageKey.KEY_PEBBLE_APP_LAUNCHED.value()) {
                    clearPacketQueue();
                    PebbleAppLaunchedInMessage appLaunchedMessage = (PebbleAppLaunchedInMessage) curMsg;
                    if (appLaunchedMessage.getPebbleAppVersion() < MIN_PEBBLE_APP_VERSION) {
                        onPebbleAppNeedsUpdate(c, appLaunchedMessage.getPebbleAppVersion(), MIN_PEBBLE_APP_VERSION);
                    } else if (appLaunchedMessage.getMinAndroidAppVersionCode() > AWSettings.getCurrentAndroidAppVersion()) {
                        onAndroidAppNeedsUpdate(c, appLaunchedMessage.getMinAndroidAppVersionCode());
                    } else {
                        onAppLaunched(c, appLaunchedMessage.getPebbleAppVersion(), appLaunchedMessage.getMinAndroidAppVersionCode());
                    }
                } else if (curMsg.getKey() == PebbleMessage.MessageKey.KEY_PEBBLE_APP_CLOSED.value()) {
                    // Closing drops all queued packets; the CLOSED status then stops the tick from
                    // sending.
                    clearPacketQueue();
                    PebbleAppClosedInMessage appClosedMessage = (PebbleAppClosedInMessage) curMsg;
                    Log.d("CymenexJS", "Pebble App Closed. Timeout = " + appClosedMessage.isTimeout());
                    onPebbleAppClosed(c, appClosedMessage.timeout);
                } else if (curMsg.getKey() == PebbleMessage.MessageKey.KEY_COM_DESYNC.value()) {
                    Log.e("CymenexJS", "Pebble communication desync!");
                    resolveDesync(c, (DesyncInMessage) curMsg);
                }
                // Launch, close and desync messages also reach the listeners, after their internal
                // handling.
                sendInMessageToListeners(c, curMsg);
            }
            // The ack is sent even when no tuple produced a message.
            PebbleKit.sendAckToPebble(c, transactionId);
        }
    };

    public static void registerInMessageListener(InMessageListener listener) {
        // ArrayList add: the same listener can be registered twice and would then be called twice.
        inMessageListeners.add(listener);
    }

    public static void deregisterInMessageListener(InMessageListener listener) {
        inMessageListeners.remove(listener);
    }

    static void sendInMessageToListeners(Context c, InMessage msg) {
        // Listeners are called in registration order, on the thread that delivered the data.
        for (int i=0; i < inMessageListeners.size(); i++) {
            inMessageListeners.get(i).onMessageReceived(c, msg);
        }
    }

    /**
     * Drops the head packet, which must exist; ArrayList.remove(0) throws on an empty list.
     */
    private static void popFirstPacket
            () {
        lock.lock();
        try {
            packetQueue.remove(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops in-flight packets too; their later acks match nothing and are ignored.
     */
    private static void clearPacketQueue
            () {
        lock.lock();
        try {
            packetQueue.clear();
        } finally {
            lock.unlock();
        }
    }


    // Any successful communication with the watch proves that the watch app is running.
    public static void onSuccessfulCommunication(Context c) {
        resetHeartbeat();
        // Fires the resumed callback only when leaving TIMEOUT, and does so before the status
        // changes.
        if (watchAppStatus == WatchAppStatus.TIMEOUT) {
            Log.d("CymenexJS", "PEBBLE_APP_RESUMED");
            if (observer != null) {
                observer.onPebbleAppResumed();
            }
        }
        if (watchAppStatus != WatchAppStatus.RUNNING) {
            AWLog.e("watchAppStatus = WatchAppStatus.RUNNING;");
            watchAppStatus = WatchAppStatus.RUNNING;
        }
    }

    private static void resetHeartbeat() {
        // Also stamps lastTransactionTime with the same instant.
        lastTransactionTime = new Date();
        heartbeatTimer = lastTransactionTime.getTime();
    }

    private static void onAppLaunched(Context c, int pebbleAppVersion, int minAndroidAppVersionCode) {
        // RUNNING is set before the heartbeat settings are queued, so the tick may send them right
        // away.
        watchAppStatus = WatchAppStatus.RUNNING;
        startHeartBeat(c);

        if (observer != null) {
            observer.onPebbleAppLaunched(pebbleAppVersion, minAndroidAppVersionCode);
        }
    }

    private static void onPebbleAppNeedsUpdate(Context c, int currentAppVersion, int requiredAppVersion) {
        // The caller has already cleared the queue, so the update notice is the only packet;
        // flushQueue sends it immediately whatever the status.
        queueMessage(c, new MustUpdateOutMessage());
        flushQueue(c);
        if (observer != null) {
            observer.onPebbleAppNeedsUpdate(currentAppVersion, requiredAppVersion);
        }
    }


    private static void onAndroidAppNeedsUpdate(Context c, int requiredAppVersionCode) {
        // Clears again even though the launch branch already did, so nothing but the update notice
        // goes out.
        clearPacketQueue();
        queueMessage(c, new MustUpdateOutMessage());
        flushQueue(c);
        if (observer != null) {
            observer.onAndroidAppNeedsUpdate(requiredAppVersionCode);
        }
    }

    private static void onPebbleAppClosed(Context c, boolean timeout) {
        AWLog.e("watchAppStatus = WatchAppStatus.CLOSED;");

        // CLOSED halts all tick sending until a received message or connect broadcast changes the
        // status.
        watchAppStatus = WatchAppStatus.CLOSED;
        if (observer != null) {
            observer.onPebbleAppClosed(timeout);
        }
    }

    private static void onTimeout(Context c) {
        Log.d("CymenexJS", "PEBBLE_APP_TIMEOUT");
        // Fires at most once per stall, because the tick checks for timeouts only in RUNNING or
        // UNKNOWN. The next successful communication clears it.
        watchAppStatus = WatchAppStatus.TIMEOUT;
        if (observer != null) {
            observer.onPebbleAppTimeout();
        }
    }

    private static void startHeartBeat (Context c) {
        // The interval of 120 s is cast to short to fit the message's parameters.
        queueMessage(c, new SetHeartbeatOutMessage((short) heartbeatInterval, heartbeatOnFailureInterval, heartbeatOnTimeoutInterval, heartbeatNumRetriesBeforeTimeout));
        flushQueue(c);
    }

    public static void startListeningForMessages(Context c) {
        // A second call only logs; the map, timer and receivers are never set up twice.
        if (initialized) {
            Log.e("CymenexJS", "Initializing PebbleIO multiple times");
        } else {
            initialized = true;
            storedContext = c;
            // Sets isWatchConnected before the timer starts reading it.
            checkWatchConnectionSynchronous(c);
            inMsgMap = new HashMap<>();
            inMsgMap.put(PebbleMessage.MessageKey.KEY_PEBBLE_APP_LAUNCHED.value(), PebbleAppLaunchedInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_PEBBLE_APP_CLOSED.value(), PebbleAppClosedInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_PAGINATION_LAYER_SELECT.value(), PaginationSelectInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_MENU_LAYER_SELECT.value(), MenuSelectInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_WINDOW_POPPED.value(), WindowPoppedInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_INPUT_EVENT.value(), InputEventInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_REMOTE_EVENT.value(), RemoteEventInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_REQUEST_RESEND_WINDOW.value(), RequestResendWindowInMessage.class);
            inMsgMap.put(PebbleMessage.MessageKey.KEY_COM_DESYNC.value(), DesyncInMessage.class);

            // The timer runs ticks on its own thread, first after 35 ms and then every 35 ms.
            timer = new Timer("PebbleTimer");
            tickQueue = new TimerTask() {
                @Override public void run() {
                    if (isWatchConnected) {
                        long now = new Date().getTime();
                        Context c = CymenexApplication.getAppContext();

                        // Fires on the first tick at or after the scheduled time. The field is
                        // zeroed first, so the reboot runs once, and it runs before the status
                        // check, so it still happens while the app is CLOSED.
                        if(relaunchPebbleAppTime != 0 && now >= relaunchPebbleAppTime) {
                            relaunchPebbleAppTime = 0;
                            clearPacketQueue();
                            rebootWatchApp(c);
                        }

                        // Any status but CLOSED or TIMEOUT sends. For example, with the last
                        // receipt at time t, a tick at t+300001 ms triggers onTimeout.
                        if (watchAppStatus == WatchAppStatus.RUNNING || watchAppStatus == WatchAppStatus.UNKNOWN) {
                            sendFirstQueuedPacket(c);
                            if (now - heartbeatTimer > heartbeatTimeoutLimit * 1000) {
                                onTimeout(c);
                            }
                        }
                    }
                }
            };
            try {
                // Timer.schedule throws IllegalStateException if the timer is cancelled or the
                // task is already scheduled; that case is only logged.
                timer.schedule(tickQueue, TICK_FREQUENCY, TICK_FREQUENCY);
            } catch (IllegalStateException e) {
                Log.e("CymenexJS", "Timer already scheduled");
            }

            // Registered only after inMsgMap is filled, so incoming data can always be mapped.
            PebbleKit.registerReceivedAckHandler(c, ackReceiver);
            PebbleKit.registerReceivedNackHandler(c, nackReceiver);
            PebbleKit.registerReceivedDataHandler(c, dataReceiver);
            PebbleKit.registerPebbleConnectedReceiver(c, watchStatusReceiver);
            PebbleKit.registerPebbleDisconnectedReceiver(c, watchStatusReceiver);

            // If the reboot message fails, the head packet is dropped so later packets can go; a
            // successful delivery needs no action.
            OutMessageListener rebootListener = new OutMessageListener() {
                @Override
                public void onMessageDelivered(Context c, OutMessage msg) {
                }

                @Override
                public void onMessageFailed(Context c, OutMessage msg) {
                    popFirstPacket();
                }
            };

            // Queued ahead of the heartbeat settings so the reboot goes first; it is not flushed
            // here, so the tick sends it.
            queueMessage(c, new RebootAppOutMessage(rebootListener));

            startHeartBeat(c);
        }
    }

    public static void sendAlertToPebble(Context c, String title, String body) {
        // Goes out as a broadcast intent outside packetQueue and the transaction-id scheme. The
        // notification data is a JSON array holding one object with title and body.
        Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

        Map<String, String> data = new HashMap<String, String>();
        data.put("title", title);
        data.put("body", body);
        final JSONObject jsonData = new JSONObject(data);
        final String notificationData = new JSONArray().put(jsonData).toString();

        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", "Cymenex");
        i.putExtra("notificationData", notificationData);
        c.sendBroadcast(i);
    }

    private static void sendFirstQueuedPacket(Context c) {
        lock.lock();
        try {
            // Walks from the head, counting packets already in flight, and sends the first idle
            // one if fewer than 10 are outstanding. For example, three sending packets followed by
            // an idle one gives a count of 3, so the fourth is sent; a packet behind unacked ones
            // can go out before they are acked.
            if (packetQueue.size() == 0) {
                return;
            }

            int numInFlightMessages = 0;
            for(DataPacket p : packetQueue) {
                if(p.sending) {
                    numInFlightMessages++;
                    continue;
                }
                if(numInFlightMessages >= MAX_IN_FLIGHT_MESSAGES) {
                    return;
                }

                PebbleDictionary dict = new PebbleDictionary();
                // After appends the write position should equal payloadSize; a mismatch is only
                // logged and the copy still takes payloadSize bytes.
                if (p.payload.position() != p.payloadSize) {
                    AWLog.e("payloadSize mismatch! Pos: " + p.payload.position() + ", size: " + p.payloadSize);
                }
                byte payloadbytes[] = new byte[p.payloadSize];
                p.payload.position(0);
                p.payload.get(payloadbytes);

                // Restoring the write position matters because appendMessage may still add bytes
                // to this buffer before it is sent.
                p.payload.position(p.payloadSize); // Restore the position after copying out the payload
                dict.addBytes(DICT_IO_STREAM_KEY, payloadbytes);
                // Ids cycle through 1 to 254: after 254 is assigned the counter becomes 255, which
                // resets it to 1. Ids 0 and 255 never occur.
                p.transactionId = curTransactionId++;

                if(curTransactionId > 254) {
                    curTransactionId = 1;
                }

                Log.d("CymenexJS", "Sending with packetId: " + p.packetId + " transactionId: " + p.transactionId + " Size: " + p.payloadSize);

                for(int j = 0; j < p.completeMessages.size(); j++) {
                    Log.d("CymenexJS", "Sending complete message with key: " + p.completeMessages.get(j).getKey() + " in transactionId: " + p.transactionId + " packetId: " + p.packetId);
                }

                // Marked before sending so later ticks count it as in flight and
                // getAvailablePacket stops appending to it.
                p.sending = true;
                PebbleKit.sendDataToPebbleWithTransactionId(c, APP_UUID, dict, p.transactionId);
                // Send at most one packet per call.
                return;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the tail packet unless fewer than 6 bytes of capacity remain or it is already
     * sending; in those cases a fresh packet is appended. An empty queue always gets a new packet.
     */
    private static DataPacket getAvailablePacket(Context c) {
        lock.lock();
        try {
            if (packetQueue.size() == 0) {
                DataPacket out = new DataPacket();
                packetQueue.add(out);
                return out;
            }
            DataPacket out = packetQueue.get(packetQueue.size() - 1);
            // Start a new packet if the last one is nearly full or already being sent
            if (out.getRemainingCapacity() < 6 || out.sending) {
                out = new DataPacket();
                packetQueue.add(out);
            }
            return out;
        } finally {
            lock.unlock();
        }
    }

	// Appends an OutMessage to packetQueue, split over as many packets as needed (no attempt to send).
    public static void queueMessage(Context c, OutMessage message) {
        lock.lock();
        try{
            Profiler.startTimer("Sending MSG", message.getClass().getName());
            // createBuffer gives the serialized message. appendMessage returns the bytes that did
            // not fit, or null once the message is complete, so a large message spills into as
            // many fresh packets as it needs.
            ByteBuffer remainingBytes = message.createBuffer();
            boolean firstLoop = true;
            DataPacket packet;
            // The lock is held across the whole loop, so chunks of two messages queued from
            // different threads never interleave.
            while (remainingBytes != null) {
                packet = getAvailablePacket(c);
                remainingBytes = packet.appendMessage(message, remainingBytes);
                if (firstLoop) {
                    Log.d("CymenexJS", "Message with key " + message.getKey() + " starts in packet " + packet.packetId);
                    firstLoop = false;
                }
                if (remainingBytes == null) {
                    Log.d("CymenexJS", "Message with key " + message.getKey() + " completed in packet " + packet.packetId);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends at most one packet right away, skipping the tick's status and connection checks; the
     * remaining packets wait for ticks.
     */
    public static void flushQueue(Context c) {
        sendFirstQueuedPacket(c);
    }

    public static void launchWatchApp(Context c) {
        PebbleKit.startAppOnPebble(c, PebbleIO.APP_UUID);
    }

    public static void launchMusicBoss(Context c) {
        // Starts a separate watch app by its fixed UUID; no status is tracked for it.
        PebbleKit.startAppOnPebble(c, UUID.fromString("e4168f6c-b485-4b6f-99c4-94aa957e86d5"));
    }

    public static void closeWatchApp(Context c) {
        PebbleKit.closeAppOnPebble(c, PebbleIO.APP_UUID);
        // The status becomes CLOSED at once, without waiting for any reply from the watch.
        onPebbleAppClosed(c, false);
    }

    public static void rebootWatchApp(Context c) {
        // Clearing first means the reboot packet should be the head when its failure listener pops
        // the first packet.
        clearPacketQueue();
        OutMessageListener rebootListener = new OutMessageListener() {
            @Override
            public void onMessageDelivered(Context context, OutMessage msg) {
            }

            @Override
            public void onMessageFailed(Context context, OutMessage msg) {
                // On failure the head packet is dropped, and the app is started with PebbleKit
                // directly instead.
                popFirstPacket();
                launchWatchApp(c);
            }
        };

        queueMessage(c, new RebootAppOutMessage(rebootListener));
        flushQueue(c);
    }

    public static boolean isWatchAppRunning() {
        // UNKNOWN counts as not running, although the tick still sends in that state.
        return watchAppStatus == WatchAppStatus.RUNNING;
    }

    public static boolean isWatchAppInstalled() {
        return isWatchAppInstalled;
    }

    public static boolean checkWatchConnectionSynchronous(Context c) {
        try {
            // If the check throws, the watch is assumed connected so the tick keeps running.
            isWatchConnected = PebbleKit.isWatchConnected(c);
        } catch(Exception e) {
            isWatchConnected = true;
            AWException.log(e);
        }
        return isWatchConnected;
    }

    public static boolean isWatchConnected() {
        return isWatchConnected;
    }

    public static void addObserver(PebbleObserver newObserver) {
        // Only the first observer is kept; later ones are logged and ignored.
        if (observer != null) {
            Log.e("CymenexJS", "NEED TO ADD SUPPORT FOR MULTIPLE OBSERVERS");
        } else {
            observer = newObserver;
        }
    }

    public static void logState() {
        AWLog.d("PebbleIO: initialized = " + initialized);
        AWLog.d("PebbleIO: isWatchConnected = " + isWatchConnected);
        AWLog.d("PebbleIO: watchAppStatus = " + watchAppStatus);
    }

    private static Date lastTransactionTime = new Date();

    /**
     * Next transaction id to assign, kept in the range 1 to 254 by sendFirstQueuedPacket.
     */
    public static int curTransactionId = 1;

    public static void resolveDesync(Context c, DesyncInMessage msg) {
        // The four known reasons all reset communication. An unknown reason is only logged and
        // reported, and the queue and app are left as they are.
        if (msg.reason == DesyncInMessage.Reason.OOM.value()) {
            String errorMsg = "Pebble Desync: OOM";
            resetCommunication(c, msg, errorMsg);
        } else if (msg.reason == DesyncInMessage.Reason.SPLIT_MESSAGE_HEADER.value()) {
            String errorMsg = "Pebble Desync: SPLIT_MESSAGE_HEADER";
            resetCommunication(c, msg, errorMsg);
        } else if (msg.reason == DesyncInMessage.Reason.INVALID_MESSAGE_TOKEN.value()) {
            String errorMsg = "Pebble Desync: INVALID_MESSAGE_TOKEN";
            resetCommunication(c, msg, errorMsg);
        } else if (msg.reason == DesyncInMessage.Reason.OUT_OF_ORDER_PACKET.value()) {
            String errorMsg = "Pebble Desync: OUT_OF_ORDER_PACKET";
            resetCommunication(c, msg, errorMsg);
        } else {
            AWLog.e("Invalid desync reason: " + msg.reason);
            Mint.logEvent("Pebble Desync: UNKNOWN");
        }
    }

    public static void resetCommunication(Context c, DesyncInMessage msg, String errorMsg) {
        AWLog.e("ResetCommunication: " + errorMsg + " packetId:" + msg.packetId + " Last Processed: " + msg.lastProcessedPacketId);
        Mint.logEvent(errorMsg);

        // Clear the data packets
        clearPacketQueue();
        resetHeartbeat();

        // Close the pebble app
        closeWatchApp(c);

        // After a desync, we want to relaunch our app on the pebble
        relaunchPebbleAppTime = new Date().getTime() + 100;

        if (observer != null) {
            observer.onCommunicationRestarted(errorMsg);
        }
    }

    public static void pushWindow(final Context c, final Window window) {
        Log.d("CymenexJS", "Pushing new Pebble window.");
        // Nothing is queued until bundleForWindow reports the resources as loaded; if loading
        // fails, the window is never sent.
        ResourceBundle.bundleForWindow(c, window, new ResourceObserver() {
            @Override public void onResourceLoaded(Object resource) {
                // The message is queued and flushed at once, so its first packet goes out without
                // waiting for a tick.
                PushWindowMessage bundleMessage = new PushWindowMessage(c, (ResourceBundle) resource, true, null);
                PebbleIO.queueMessage(c, bundleMessage);
                PebbleIO.flushQueue(c);
            }

            @Override public void onResourceFailedLoading(Object resource) {
                Log.d("CymenexJS", "Can't push window, failed loading resources");
            }
        });
    }
}
