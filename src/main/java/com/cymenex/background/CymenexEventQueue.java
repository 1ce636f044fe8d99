/*
 * Holds CymenexEvent chains until the service's auth and watch managers are ready, then runs them
 * in order on the main thread. Callers add a chain with queueEventChain and call
 * onManagerChangedState when readiness changes; both paths post their list work to the main
 * looper. Each processing pass executes every runnable event and advances its slot along the
 * chain. A timer ticking once a second counts time since the last state change and reports to
 * analytics when the queue has waited for the server for 10 and 30 seconds; shutdown stops that
 * timer.
 */
package com.cymenex.background;

import android.os.Handler;
import android.util.Log;

import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CymenexEventQueue {

    /**
     * Each entry is the current head of a pending chain; processQueue replaces it with the head's
     * next event after running it.
     */
    ArrayList<CymenexEvent> events = new ArrayList<>();

    private final CymenexService cymenexService;

    private Timer timer;

    /**
     * Seconds since the last onManagerChangedState; incremented on the timer thread and reset to
     * zero by onManagerChangedState.
     */
    private int secondsInState = 0;

    private boolean isEmpty() {
        return events.size() == 0;
    }

    // Used to track if we're stuck in some state for a certain time
    TimerTask tickQueue = new TimerTask() {
        @Override
        public void run() {
            secondsInState++;
            // Fires only on the exact 10th and 30th tick, so a stall produces at most two reports
            // until the counter is reset; after a reset, reports come at ticks 10 and 30 and none
            // at 31 or later.
            if (secondsInState == 10 || secondsInState == 30) {
                // Reports only when an auth manager exists and is not connected to the server; a
                // stall waiting solely for the watch is not reported.
                if (cymenexService != null
                        && cymenexService.getAuthManager() != null
                        && !cymenexService.getAuthManager().isConnectedToServer()) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("auth_ready", cymenexService.getAuthManager().isConnectedToServer());
                        properties.put("watch_ready", cymenexService.getPebbleManager().isWatchConnected());
                    } catch (JSONException e) {
                        AWException.log(e);
                    }
                    Analytics.trackEvent("EventQueue blocked " + secondsInState + " seconds", properties);
                }
            }
        }
    };

    /**
     * Starts the tick task after a one-second delay, repeating every second, on a timer thread
     * named EventQueueTimer; if scheduling throws IllegalStateException the failure is logged and
     * the queue still works, only without stall reports.
     */
    public CymenexEventQueue(CymenexService cymenexService) {
        this.cymenexService = cymenexService;
        timer = new Timer("EventQueueTimer");
        try {
            timer.schedule(tickQueue, 1000, 1000);
        } catch (IllegalStateException e) {
            AWLog.e("EventQueue timer already scheduled");
        }
    }

    public void shutdown() {
        // Stops future ticks; queued events are kept and processQueue can still be called.
        timer.cancel();
    }

    public void onManagerChangedState() {
        // Resetting first makes the stall counter measure time since the latest readiness change
        // before queued work is retried.
        secondsInState = 0;
        processQueue();
    }

    public void queueEventChain(final CymenexEvent firstEvent) {
        // Both the add and the processing pass run on the main looper, so the list is not touched
        // on the caller's thread, and the added event is in place before the pass scheduled by
        // processQueue runs.
        Handler mainHandler = new Handler(cymenexService.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Deduplication applies only when both the new and the queued event disallow
                // duplicates, compares exact classes, and removes at most the first match, which
                // is the oldest; the new event always goes to the end.
                if (!firstEvent.allowQueuedDuplicates()) {
                    for (int i = 0; i < events.size(); i++) {
                        if (events.get(i).getClass().equals(firstEvent.getClass())
                                && !events.get(i).allowQueuedDuplicates()) {
                            // Drop the older queued event of the same type
                            events.remove(i);
                            break;
                        }
                    }
                }
                events.add(firstEvent);
                processQueue();
            }
        };
        mainHandler.post(myRunnable);
    }

    private boolean canProcessEvent(CymenexEvent event) {
        boolean canProcess = false;
        // Auth is checked before the watch, so an event needing both while neither is ready logs
        // only the auth message.
        if (event.needsAuth() && !cymenexService.getAuthManager().isConnectedToServer()) {
            Log.d("CymenexJS", "Can't process event until authenticated");
        } else if (event.needsWatch() && !cymenexService.getPebbleManager().isWatchConnected()) {
            Log.d("CymenexJS", "Can't process event until watch is ready");
        } else {
            canProcess = true;
        }
        return canProcess;
    }

    public void processQueue() {
        Handler mainHandler = new Handler(cymenexService.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The index advances only past blocked events; after running an event the same
                // slot is checked again, so a whole chain can run in one pass. Example: with [A
                // blocked, B then C, C ready], A is skipped at 0, B runs at 1, C takes slot 1,
                // runs and is removed, leaving [A].
                int i = 0;
                while (i < events.size()) {
                    CymenexEvent event = events.get(i);
                    if (!canProcessEvent(event)) {
                        i++;
                    } else {
                        // The slot is re-evaluated with the next event of the chain, if any
                        event.execute(cymenexService);
                        if (event.getNextEvent() != null) {
                            events.set(i, event.getNextEvent());
                        } else {
                            events.remove(i);
                        }
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public void logState() {
        AWLog.d("EventQueue: Auth Ready = " + cymenexService.getAuthManager().isConnectedToServer());
        AWLog.d("EventQueue: Watch Ready = " + cymenexService.getPebbleManager().isWatchConnected());
        AWLog.d("EventQueue: secondsInState = " + secondsInState);

        // Each queued slot is logged on one line together with the class names of the events that
        // follow it in its chain.
        for (CymenexEvent cymenexEvent : events) {
            String eventMsg = "Queued event: " + cymenexEvent.getClass().getName();
            CymenexEvent next = cymenexEvent.getNextEvent();
            while(next != null) {
                eventMsg += (", next: " + next.getClass().getName());
                next = next.getNextEvent();
            }
            AWLog.d("Queued event: " + eventMsg);
        }
    }

}
