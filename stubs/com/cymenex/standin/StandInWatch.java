/*
 * Stand-in for the Pebble watch together with the Pebble phone app that links it to the phone (a
 * device, not a library). It answers PebbleKit's broadcasts as the phone app does: its content
 * provider reports the watch connected, each app message (com.getpebble.action.app.SEND) is acked
 * or nacked, and the watch app's side is played: packets are joined into messages, the messages
 * (reboot, reset, push/replace/pop window, vibrate, must-update, heartbeat) kept as the window
 * stack the watch shows, with the texts from each window's string table. What the watch app sends
 * back (launched, closed, window popped, menu and page selects, remote events, desync, resend
 * requests, heartbeats) goes out as com.getpebble.action.app.RECEIVE. Broadcasts arrive on the
 * main looper, so a caller runs that looper for the watch to answer.
 */
package com.cymenex.standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInWatch {
	/** Authority of the phone app's state provider that PebbleKit.isWatchConnected queries first. */
	public static final String AUTHORITY = "com.getpebble.android.provider.basalt";
	public static final UUID WATCH_APP = UUID.fromString("5fac5889-2670-4643-8257-b073877d63ce");
	public static final int BACK = 0, UP = 1, SELECT = 2, DOWN = 3;

	static final String TAG = "StandInWatch";
	static final int STREAM_KEY = 100, NONE = Integer.MIN_VALUE;
	// message keys, phone to watch
	static final int MUST_UPDATE = 9, REBOOT = 12, RESET = 13, PUSH = 14, REPLACE = 15, POP = 16, POP_TO = 17,
			POP_IN_STACK = 18, VIBRATE = 41, CANCEL_VIBRATION = 42, SET_HEARTBEAT = 126;
	// message keys, watch to phone
	static final int LAUNCHED = 10, DESYNC = 11, CLOSED = 18, MENU_SELECT = 20, PAGE_SELECT = 21, REMOTE_EVENT = 23,
			WINDOW_POPPED = 31, RESEND_WINDOW = 61, HEARTBEAT = 127;
	// struct types
	static final int TEXT = 5, IMAGE = 6, PAGINATION = 7, GRAPHIC = 8, COUNTDOWN = 12, MENU = 13, SCROLL = 14,
			ACTION_BAR = 15, FRAME_ANIMATION = 21, SET_VISIBLE = 22, REMOTE_LISTENER = 23, SET_INPUT_LEVEL = 25,
			LOADING_WINDOW = 26, VIBRATION = 27;
	// event types
	static final int WINDOW_PUSHED = 1, PAGE_CHANGED = 2, PAGE_SELECTED = 3, ANIMATION_STOPPED = 4, HIT_BOTTOM = 6,
			LEFT_BOTTOM = 7, REQUEST_NEXT = 8, REQUEST_PREV = 9, INPUT = 10, MENU_SELECTED = 20;
	// desync reasons
	public static final int INVALID_MESSAGE_TOKEN = 2, OUT_OF_ORDER_PACKET = 4;

	/** The watch that the state provider reports on: the one made last. */
	static volatile StandInWatch current;

	public volatile boolean connected = true;
	/** Whether the watch app is on the watch; without it app messages are nacked and launches ignored. */
	public boolean installed = true;
	/** What the watch app reports when it starts. */
	public int appVersion = 19, minAndroidVersionCode = 0;

	public boolean running, mustUpdate;
	public final List<Win> stack = new ArrayList<>();
	public final List<List<Integer>> vibrations = new ArrayList<>();
	public final List<UUID> launched = new ArrayList<>();
	public final List<String> alerts = new ArrayList<>();
	/** One line per message the watch took in, and per launch, pop and desync, for reading and printing. */
	public final List<String> log = new ArrayList<>();
	/** Heartbeat settings last sent by the phone: interval, on failure, on timeout (s), retries. */
	public short[] heartbeatSettings;
	/** Broadcasts received so far; a caller waits until this stops changing. */
	public volatile int activity;

	final Context context;
	final ByteArrayOutputStream stream = new ByteArrayOutputStream();
	final Set<Integer> unacked = new HashSet<>();
	int lastPacket = NONE, expectedPacket = NONE, token, transactionId;

	public StandInWatch(Context c) {
		context = c.getApplicationContext();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"com.getpebble.action.app.SEND", "com.getpebble.action.app.START",
				"com.getpebble.action.app.STOP", "com.getpebble.action.app.ACK", "com.getpebble.action.SEND_NOTIFICATION"}) {
			filter.addAction(action);
		}
		context.registerReceiver(receiver, filter);
		current = this;
	}

	/**
	 * A window on the watch. A loading window is one the watch put up itself, with only a text; it
	 * has id 0 unless it took the place of the phone's top window, whose id it then keeps.
	 */
	public static class Win {
		public int id, inputLevel;
		public boolean loading;
		public String text;
		public final List<Layer> layers = new ArrayList<>();
		final List<Action> actions = new ArrayList<>();

		/** The texts shown: visible layers only, the current page of a pagination layer. */
		public List<String> texts() {
			List<String> out = new ArrayList<>();
			if (text != null && !text.isEmpty()) out.add(text);
			for (Layer l : layers) l.collect(out, false);
			return out;
		}

		/** Every text of the window, hidden ones and other pages included. */
		public List<String> allTexts() {
			List<String> out = new ArrayList<>();
			for (Layer l : layers) l.collect(out, true);
			return out;
		}

		/** A window the phone knows nothing of: it goes when the phone's next window comes. */
		boolean local() {
			return loading && id == 0;
		}

		Layer find(int type, int layerId) {
			for (Layer l : layers) {
				Layer f = l.find(type, layerId);
				if (f != null) return f;
			}
			return null;
		}

		@Override public String toString() {
			return (loading ? "loading window " : "window ") + id + " " + texts();
		}
	}

	public static class Layer {
		public int type, id;
		public boolean hidden;
		public String text;
		/** Menu layers: section titles and per section the rows as {title, subtitle}. */
		public List<String> sectionTitles;
		public List<List<String[]>> rows;
		/** Menu: selected section and row; pagination: row is the page shown. */
		public int section, row, pages;
		public boolean hasNext, hasPrev, atBottom;
		public final List<Layer> children = new ArrayList<>();

		void collect(List<String> out, boolean all) {
			if (hidden && !all) return;
			if (text != null && !text.isEmpty()) out.add(text);
			for (int s = 0; rows != null && s < rows.size(); s++) {
				if (sectionTitles.get(s) != null) out.add(sectionTitles.get(s));
				for (String[] cell : rows.get(s)) {
					for (String t : cell) if (t != null && !t.isEmpty()) out.add(t);
				}
			}
			for (int i = 0; i < children.size(); i++) {
				if (all || type != PAGINATION || i == row) children.get(i).collect(out, all);
			}
		}

		Layer find(int t, int layerId) {
			if ((t == 0 || type == t) && (layerId == 0 || id == layerId)) return this;
			for (Layer c : children) {
				Layer f = c.find(t, layerId);
				if (f != null) return f;
			}
			return null;
		}
	}

	/** An entry of a window's event action table: what it does when its trigger event happens. */
	static class Action {
		int type, eventType;
		byte[] eventValue = new byte[8], body;

		boolean matches(int type, byte[] v) {
			if (type != eventType) return false;
			ByteBuffer t = le(eventValue), e = le(v);
			if (type == INPUT) {
				return (eventValue[0] == -1 || eventValue[0] == v[0]) && Arrays.equals(Arrays.copyOfRange(eventValue, 1, 8), Arrays.copyOfRange(v, 1, 8));
			}
			if (type == MENU_SELECTED) {
				return t.getInt(0) == e.getInt(0) && (t.getShort(4) == -1 || t.getShort(4) == e.getShort(4))
						&& (t.getShort(6) == -1 || t.getShort(6) == e.getShort(6));
			}
			return Arrays.equals(eventValue, v);
		}
	}

	// ---- what a caller does on the watch ----

	public Win top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The texts on the screen, or none when the watch app is not running. */
	public List<String> texts() {
		return running && top() != null ? top().texts() : new ArrayList<String>();
	}

	public String describe() {
		StringBuilder sb = new StringBuilder("watch " + (connected ? "connected" : "disconnected") + ", app "
				+ (running ? "running" : "not running") + (mustUpdate ? ", must update" : "") + "\n");
		for (int i = stack.size() - 1; i >= 0; i--) sb.append("  ").append(stack.get(i)).append('\n');
		return sb.toString();
	}

	/** Presses a button (BACK, UP, SELECT, DOWN) on the top window, as the watch app handles it. */
	public void press(int button) {
		Win w = top();
		if (!running || w == null) return;
		if (w.loading) {
			if (button == BACK) pop(w);
			return;
		}
		int level = w.inputLevel;
		fire(w, INPUT, new byte[]{(byte) button, 1, 1, (byte) level, 0, 0, 0, 0});
		if (level != 0) return;
		Layer menu = w.find(MENU, 0), pages = w.find(PAGINATION, 0), scroll = w.find(SCROLL, 0);
		if (button == BACK) {
			pop(w);
		} else if (menu != null) {
			if (button == SELECT) {
				fire(w, MENU_SELECTED, le(8).putInt(menu.id).putShort((short) menu.section).putShort((short) menu.row).array());
				send(MENU_SELECT, menu.id, (short) menu.section, (short) menu.row);
			} else {
				moveMenu(menu, button == DOWN ? 1 : -1);
			}
		} else if (pages != null) {
			if (button == SELECT) {
				fire(w, PAGE_SELECTED, le(8).putInt(pages.id).putInt(pages.row).array());
				send(PAGE_SELECT, pages.id, (byte) pages.row);
			} else {
				int page = Math.max(0, Math.min(pages.pages - 1, pages.row + (button == DOWN ? 1 : -1)));
				if (page != pages.row) {
					pages.row = page;
					fire(w, PAGE_CHANGED, le(8).putInt(pages.id).putInt(page).array());
				}
			}
		} else if (scroll != null && button != SELECT) {
			// The content is taken to fit the screen: the first DOWN reaches the bottom, the next asks for the next page.
			int event = button == DOWN ? (scroll.atBottom ? (scroll.hasNext ? REQUEST_NEXT : 0) : HIT_BOTTOM)
					: (scroll.atBottom ? LEFT_BOTTOM : (scroll.hasPrev ? REQUEST_PREV : 0));
			if (event == HIT_BOTTOM || event == LEFT_BOTTOM) scroll.atBottom = event == HIT_BOTTOM;
			if (event != 0) fire(w, event, le(8).putInt(scroll.id).array());
		}
	}

	/** Moves the top window's menu to a row of its first section and selects it. */
	public void selectRow(int row) {
		Layer menu = top() == null ? null : top().find(MENU, 0);
		if (menu == null) throw new IllegalStateException("no menu on the watch: " + describe());
		menu.section = 0;
		menu.row = row;
		press(SELECT);
	}

	/** Pages the top window's pagination layer (the watch face's cards) to a page and selects it. */
	public void selectPage(int page) {
		Layer pages = top() == null ? null : top().find(PAGINATION, 0);
		if (pages == null) throw new IllegalStateException("no pages on the watch: " + describe());
		for (int i = pages.pages; i > 0 && pages.row != page; i--) press(pages.row < page ? DOWN : UP);
		press(SELECT);
	}

	/** Connects or disconnects the watch, with the broadcast the phone app sends. */
	public void setConnected(boolean on) {
		connected = on;
		context.sendBroadcast(new Intent(on ? "com.getpebble.action.PEBBLE_CONNECTED" : "com.getpebble.action.PEBBLE_DISCONNECTED"));
	}

	/** The watch app reports a desync (reasons 1 to 4) and drops what it has of the stream. */
	public void desync(int reason) {
		stream.reset();
		expectedPacket = NONE;
		log.add("desync " + reason);
		send(DESYNC, (short) reason, (short) lastPacket, (short) lastPacket);
	}

	/** The watch app asks for its top window (not counting its own loading windows) again. */
	public void requestResend() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).local()) {
				send(RESEND_WINDOW, stack.get(i).id);
				return;
			}
		}
	}

	public void heartbeat() {
		send(HEARTBEAT, token);
	}

	/** The watch app ends (the user left it, or a loading screen timed out) and says so. */
	public void exitApp(boolean timeout) {
		running = false;
		stack.clear();
		send(CLOSED, timeout ? 1 : 0);
	}

	/** App messages sent to the phone that it has not acked yet. */
	public int unacked() {
		return unacked.size();
	}

	// ---- the phone app's side ----

	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) {
			activity++;
			String action = i.getAction();
			int tid = i.getIntExtra("transaction_id", -1);
			if (action.endsWith("app.SEND")) {
				onAppMessage((UUID) i.getSerializableExtra("uuid"), tid, i.getStringExtra("msg_data"));
			} else if (action.endsWith("app.START")) {
				UUID uuid = (UUID) i.getSerializableExtra("uuid");
				launched.add(uuid);
				if (!WATCH_APP.equals(uuid)) {
					if (running) exitApp(false);
				} else if (connected && installed && !running) {
					// As the watch does, a launch of the app already running is ignored.
					launch();
				}
			} else if (action.endsWith("app.STOP")) {
				if (WATCH_APP.equals(i.getSerializableExtra("uuid"))) {
					running = false;
					stack.clear();
				}
			} else if (action.endsWith("app.ACK")) {
				unacked.remove(tid);
			} else if (action.endsWith("SEND_NOTIFICATION")) {
				alerts.add(i.getStringExtra("notificationData"));
			}
		}
	};

	void onAppMessage(UUID uuid, int tid, String json) {
		byte[] data = null;
		try {
			data = PebbleDictionary.fromJson(json).getBytes(STREAM_KEY);
		} catch (Exception e) {
			Log.e(TAG, "unreadable app message", e);
		}
		boolean reboot = data != null && data.length >= 4 && data[2] == -1 && data[3] == REBOOT;
		boolean take = WATCH_APP.equals(uuid) && data != null && data.length >= 2 && connected && installed && (running || reboot);
		if (!take) {
			reply("com.getpebble.action.app.RECEIVE_NACK", tid);
			return;
		}
		reply("com.getpebble.action.app.RECEIVE_ACK", tid);
		if (reboot) stream.reset();
		int packetId = le(data).getShort(0);
		// A packet after a gap is only a fault when it would join a message part way through.
		if (expectedPacket != NONE && packetId != expectedPacket && stream.size() > 0) {
			desync(OUT_OF_ORDER_PACKET);
			return;
		}
		lastPacket = packetId;
		expectedPacket = packetId == 30000 ? -1 : packetId + 1;
		stream.write(data, 2, data.length - 2);
		while (stream.size() >= 4) {
			byte[] s = stream.toByteArray();
			int size = le(s).getShort(2) & 0xffff;
			if (s[0] != -1 || size < 4) {
				desync(INVALID_MESSAGE_TOKEN);
				return;
			}
			if (s.length < size) return;
			stream.reset();
			stream.write(s, size, s.length - size);
			try {
				onMessage(s[1], le(Arrays.copyOfRange(s, 4, size)));
			} catch (RuntimeException e) {
				Log.e(TAG, "bad message with key " + s[1], e);
				log.add("bad message " + s[1] + ": " + e);
			}
		}
	}

	void onMessage(int key, ByteBuffer b) {
		switch (key) {
			case REBOOT:
				launch();
				break;
			case MUST_UPDATE:
				mustUpdate = true;
				log.add("must update");
				break;
			case RESET:
				stack.clear();
				log.add("reset");
				break;
			case PUSH: {
				b.getInt(); // animate, padding
				Win w = readBundle(b);
				dropLoadingWindows();
				stack.add(w);
				log.add("push " + w);
				fire(w, WINDOW_PUSHED, le(8).putInt(w.id).array());
				break;
			}
			case REPLACE: {
				int id = b.getInt();
				boolean replaceLoading = b.get() != 0;
				b.get();
				b.getShort();
				Win w = readBundle(b);
				if (replaceLoading) dropLoadingWindows();
				int at = indexOf(id);
				if (at < 0) {
					log.add("replace of unknown window " + id);
				} else {
					stack.set(at, w);
					log.add("replace " + id + " by " + w);
				}
				break;
			}
			case POP: // the phone's top window, and any loading window over it
				dropLoadingWindows();
				if (top() != null) pop(top());
				break;
			case POP_TO: {
				int at = indexOf(b.getInt());
				while (at >= 0 && stack.size() > at + 1) pop(top());
				break;
			}
			case POP_IN_STACK:
				for (int n = b.getInt(); n > 0; n--) {
					int at = indexOf(b.getInt());
					if (at >= 0) pop(stack.get(at));
				}
				break;
			case VIBRATE:
				vibrate(b);
				break;
			case CANCEL_VIBRATION:
				log.add("cancel vibration");
				break;
			case SET_HEARTBEAT:
				heartbeatSettings = new short[]{b.getShort(), b.getShort(), b.getShort(), b.getShort()};
				log.add("heartbeat every " + heartbeatSettings[0] + " s");
				break;
			default:
				log.add("unknown message " + key);
		}
	}

	void launch() {
		running = true;
		stack.clear();
		stream.reset();
		expectedPacket = NONE;
		log.add("launched");
		send(LAUNCHED, appVersion, minAndroidVersionCode);
	}

	void pop(Win w) {
		stack.remove(w);
		if (w.local()) return;
		Object[] fields = new Object[stack.size() + 2];
		fields[0] = w.id;
		fields[1] = stack.size();
		for (int i = 0; i < stack.size(); i++) fields[i + 2] = stack.get(i).id;
		log.add("popped " + w.id);
		send(WINDOW_POPPED, fields);
		if (stack.isEmpty()) exitApp(false);
	}

	int indexOf(int windowId) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).local() && stack.get(i).id == windowId) return i;
		}
		return -1;
	}

	void dropLoadingWindows() {
		while (top() != null && top().local()) stack.remove(top());
	}

	void moveMenu(Layer menu, int step) {
		int s = menu.section, r = menu.row + step;
		while (s >= 0 && s < menu.rows.size() && (r < 0 || r >= menu.rows.get(s).size())) {
			s += step;
			if (s >= 0 && s < menu.rows.size()) r = step > 0 ? 0 : menu.rows.get(s).size() - 1;
		}
		if (s >= 0 && s < menu.rows.size()) {
			menu.section = s;
			menu.row = r;
		}
	}

	void vibrate(ByteBuffer b) {
		b.get(); // backlight
		b.get(); // loop
		int n = b.get() & 0xff;
		b.get();
		List<Integer> pattern = new ArrayList<>();
		for (int i = 0; i < n; i++) pattern.add((int) b.getShort());
		vibrations.add(pattern);
		log.add("vibrate " + pattern);
	}

	/** Runs the actions of the window that the event triggers, and the events they cause in turn. */
	void fire(Win w, int type, byte[] value) {
		ArrayDeque<Object[]> events = new ArrayDeque<>();
		events.add(new Object[]{type, value});
		while (!events.isEmpty()) {
			Object[] e = events.poll();
			for (Action a : new ArrayList<>(w.actions)) {
				if (!a.matches((Integer) e[0], (byte[]) e[1])) continue;
				ByteBuffer b = le(a.body);
				if (a.type == REMOTE_LISTENER) {
					int listenerId = b.getInt();
					if (b.get() != 0) w.actions.remove(a);
					send(REMOTE_EVENT, listenerId);
				} else if (a.type == LOADING_WINDOW) {
					Win l = new Win();
					l.loading = true;
					l.text = cString(le(Arrays.copyOfRange(a.body, 4, 18)), 0); // after the window id slot: 14 bytes of text
					if (a.body[19] != 0 && top() != null && !top().local()) { // replace the top window: take its place and id
						l.id = top().id;
						stack.remove(top());
					}
					stack.add(l);
				} else if (a.type == SET_INPUT_LEVEL) {
					w.inputLevel = b.get();
				} else if (a.type == SET_VISIBLE) {
					Layer l = w.find(0, b.getInt());
					if (l != null) l.hidden = b.getInt() == 0;
				} else if (a.type == FRAME_ANIMATION) {
					events.add(new Object[]{ANIMATION_STOPPED, le(8).putInt(b.getInt(12)).array()});
				} else if (a.type == VIBRATION) {
					vibrate(b);
				}
			}
		}
	}

	// ---- reading what the phone sends: the inverse of the structs' serialize ----

	Win readBundle(ByteBuffer b) {
		b.getInt(); // struct header
		int images = b.get() & 0xff;
		b.get();
		b.getShort(); // bundle id
		int table = b.position(), entries = b.getShort(), tableSize = b.getShort() & 0xffff;
		Map<Short, String> strings = new HashMap<>();
		for (int i = 0; i < entries; i++) {
			short id = b.getShort();
			strings.put(id, cString(b, table + (b.getShort() & 0xffff)));
		}
		b.position(table + tableSize);
		int actionTable = b.position(), actions = b.getShort(), actionsSize = b.getShort() & 0xffff;
		List<Action> list = new ArrayList<>();
		for (int i = 0; i < actions; i++) {
			int start = b.position();
			Action a = new Action();
			a.type = b.getShort();
			int size = b.getShort() & 0xffff;
			a.eventType = b.getInt();
			b.get(a.eventValue);
			a.body = new byte[size - 16];
			b.get(a.body);
			b.position(start + size);
			list.add(a);
		}
		b.position(actionTable + actionsSize);
		for (int i = 0; i < images; i++) b.position(b.position() + (b.getShort(b.position() + 2) & 0xffff));
		b.getInt(); // window struct header
		Win w = new Win();
		w.id = b.getInt();
		b.get(); // background colour
		b.get(); // fullscreen
		int layers = b.get() & 0xff;
		b.get();
		w.inputLevel = b.get(b.position() + 12);
		b.position(b.position() + 16); // input config
		for (int i = 0; i < layers; i++) w.layers.add(readLayer(b, strings));
		w.actions.addAll(list);
		return w;
	}

	Layer readLayer(ByteBuffer b, Map<Short, String> strings) {
		int start = b.position();
		Layer l = new Layer();
		l.type = b.getShort();
		int size = b.getShort() & 0xffff;
		b.position(start + 12); // after the rect
		l.id = b.getInt();
		l.hidden = (b.get() & 1) != 0;
		b.get();
		int children = b.get() & 0xff;
		b.get();
		switch (l.type) {
			case TEXT:
			case COUNTDOWN:
				l.text = strings.get(b.getShort(b.position() + 6));
				b.position(b.position() + (l.type == TEXT ? 8 : 12));
				break;
			case MENU:
				int sections = b.get() & 0xff;
				b.getShort();
				b.get();
				l.section = b.getShort();
				l.row = b.getShort();
				l.sectionTitles = new ArrayList<>();
				l.rows = new ArrayList<>();
				for (int s = 0; s < sections; s++) {
					int cells = b.get() & 0xff;
					b.get();
					l.sectionTitles.add(strings.get(b.getShort()));
					List<String[]> rows = new ArrayList<>();
					for (int c = 0; c < cells; c++) {
						b.getInt(); // icon
						rows.add(new String[]{strings.get(b.getShort()), strings.get(b.getShort())});
					}
					l.rows.add(rows);
				}
				break;
			case PAGINATION:
				b.getShort();
				l.pages = b.get() & 0xff;
				l.row = b.get();
				b.position(b.position() + 2 * l.pages);
				break;
			case SCROLL:
				b.getShort();
				l.hasNext = b.get() != 0;
				l.hasPrev = b.get() != 0;
				break;
			case GRAPHIC:
				int elements = b.get() & 0xff;
				b.position(b.position() + 3);
				for (int i = 0; i < elements; i++) b.position(b.position() + (b.getShort(b.position() + 2) & 0xffff));
				break;
			case IMAGE:
				b.position(b.position() + 8);
				break;
			case ACTION_BAR:
				b.position(b.position() + 12);
				break;
			default: // a plain layer has nothing of its own
		}
		for (int i = 0; i < children; i++) l.children.add(readLayer(b, strings));
		b.position(start + size);
		return l;
	}

	static String cString(ByteBuffer b, int at) {
		int end = at;
		while (end < b.limit() && b.get(end) != 0) end++;
		return new String(b.array(), b.arrayOffset() + at, end - at, StandardCharsets.UTF_8);
	}

	// ---- sending ----

	/** Sends one message of the watch app: its 4-byte token, then the fields (Integer, Short or Byte). */
	void send(int key, Object... fields) {
		ByteBuffer b = le(4 + 4 * fields.length).putInt(++token);
		for (Object f : fields) {
			if (f instanceof Short) b.putShort((Short) f);
			else if (f instanceof Byte) b.put((Byte) f);
			else b.putInt((Integer) f);
		}
		PebbleDictionary dict = new PebbleDictionary();
		dict.addBytes(key, Arrays.copyOf(b.array(), b.position()));
		int tid = transactionId;
		transactionId = (transactionId + 1) & 0xff;
		unacked.add(tid);
		Intent i = new Intent("com.getpebble.action.app.RECEIVE");
		i.putExtra("uuid", WATCH_APP);
		i.putExtra("transaction_id", tid);
		i.putExtra("msg_data", dict.toJsonString());
		context.sendBroadcast(i);
	}

	void reply(String action, int tid) {
		Intent i = new Intent(action);
		i.putExtra("transaction_id", tid);
		context.sendBroadcast(i);
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer le(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The phone app's state provider: one row, the watch connected or not, with app messages supported. */
	public static class StateProvider extends ContentProvider {
		@Override public boolean onCreate() {
			return true;
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{"connected", "app_messages", "data_logging", "major", "minor", "point", "tag"});
			StandInWatch w = current;
			c.addRow(new Object[]{w != null && w.connected ? 1 : 0, 1, 1, 3, 0, 0, "v3.0.0"});
			return c;
		}

		@Override public String getType(Uri uri) {
			return null;
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
