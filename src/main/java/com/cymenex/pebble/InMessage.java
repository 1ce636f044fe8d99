/*
 * Base for messages from the watch. deserialize reads the payload as little endian, takes the
 * leading 4-byte token, then passes the buffer, now positioned after the token, to the subclass's
 * onDeserialize.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class InMessage extends PebbleMessage {
  int token = 0;

  InMessage() {
  }
  
  public void deserialize(byte[] payload) {
    // Messages are little endian
    ByteBuffer msgBuffer = ByteBuffer.wrap(payload);
    msgBuffer.order(ByteOrder.LITTLE_ENDIAN);

    token = msgBuffer.getInt();
    onDeserialize(msgBuffer);
  }
  
  public int getToken() {
    return token;
  }
  
  public abstract void onDeserialize(ByteBuffer msgBuffer);

}
