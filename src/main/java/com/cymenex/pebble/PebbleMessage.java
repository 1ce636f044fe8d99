package com.cymenex.pebble;

/**
 * Base for messages exchanged with the watch. getKey is the byte that follows the -1 marker in the
 * header.
 */
public abstract class PebbleMessage {

	/**
	 * Each key is stored as one byte, so values must stay within 0 to 127 to keep the same number.
	 */
	public enum MessageKey {

		KEY_MUST_UPDATE(9), // Message that informs the Pebble that an Android-update is required for compatibility
		KEY_PEBBLE_APP_LAUNCHED(10), // Message from the Pebble that the Pebble App has been launched
		KEY_COM_DESYNC(11), // Message indicating that the communication is desynced
		KEY_REBOOT(12), // Reboot message
		KEY_RESET(13), // Reset message
		KEY_PUSH_WINDOW(14), // Message that pushes a window ({@link com.cymenex.UIStructs.Window}) on top of the window stack
		KEY_REPLACE_WINDOW(15), // Message that replaces the top window with a provided window ({@link com.cymenex.UIStructs.Window})
		KEY_POP_WINDOW(16), // Message that pops the top window of the window stack
		KEY_POP_TO_WINDOW(17), // Message that pops the window stack to a particular window
		KEY_POP_WINDOWS_IN_STACK(18), 	// Message that pops a given number of windows from stack
		KEY_PEBBLE_APP_CLOSED(18), 	// Message from the Pebble that the Pebble App has been closed

		KEY_MENU_LAYER_SELECT(20), // Message indicating that the user has pressed a key on a menu layer
		KEY_PAGINATION_LAYER_SELECT(21), // Message indicating that the user has pressed a key on a pagination layer. It has the following format: byte 0-3 int indicating ID of layer, byte 4 indicating the index of page
		KEY_INPUT_EVENT(22), // Message that indicates the input a user has provided ({@link com.cymenex.UIStructs.InputEvent})
		KEY_REMOTE_EVENT(23), // Message that indicates that an event has happened on the Pebble
		KEY_WINDOW_POPPED(31), // Message that indicates that a window has been popped
		KEY_VIBRATE(41), // Vibration message
		KEY_CANCEL_VIBRATION(42), // Message that indicates that any current vibration should be cancelled
		KEY_TRIGGER_EVENT(51), // Message that indicates that the Pebble should trigger the event with the specified eventID
		KEY_REQUEST_RESEND_WINDOW(61), // Message that requests the Android app to resend a window

		KEY_SET_HEARTBEAT(126), // Heartbeat-init message
		KEY_HEARTBEAT(127); // Heartbeat message
		
		
		private byte key;
		
		private MessageKey(int _key) {
			this.key = (byte) _key;
		}
		
		public byte value(){
			return this.key;
		}
		
		/**
		 * Overloads rather than overrides Object.equals. It compares the key byte with a raw byte
		 * read from a message.
		 */
		public boolean equals(byte key) {
			return this.key == key;
		}

	}

	protected abstract byte getKey();

}
