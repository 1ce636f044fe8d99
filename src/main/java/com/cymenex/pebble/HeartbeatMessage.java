/*
 * Builds the heartbeat message, whose body is a 4-byte id appended after the base fields.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class HeartbeatMessage extends OutMessage {
  /**
   * Shared counter, post-incremented in createBuffer, so successive heartbeats carry 1, 2, 3 and
   * so on.
   */
  static int sCurMessageId = 1;
  
  @Override
  protected byte getKey() {
    return MessageKey.KEY_HEARTBEAT.value();
  }
  
  @Override
  protected int calcMessageSize() {
    // Room for an incrementing integer message id.
    return super.calcMessageSize() + 4;
  }
  
  @Override
  protected ByteBuffer createBuffer() {
    ByteBuffer msgBuffer = super.createBuffer();
    msgBuffer.putInt(sCurMessageId++);
    return msgBuffer;
  }

}
