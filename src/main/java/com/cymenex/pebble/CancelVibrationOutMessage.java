package com.cymenex.pebble;

/**
 * Instructs the watch to cancel the currently running vibration, if any.
 */
public class CancelVibrationOutMessage extends OutMessage {
  /**
   * Only the key is overridden, so the body is whatever OutMessage writes by default.
   */
  @Override
  protected byte getKey() {
    return PebbleMessage.MessageKey.KEY_CANCEL_VIBRATION.value();
  }
}
