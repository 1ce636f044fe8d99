/*
 * Decodes the watch's desync report. After the token come three shorts: a reason code, a packet id
 * and the last processed packet id.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class DesyncInMessage extends InMessage {
  /**
   * Codes 1 to 4. onDeserialize stores the raw short in reason and does not map it to this enum.
   */
  public enum Reason {
    OOM((byte) 1),
    INVALID_MESSAGE_TOKEN((byte) 2),
    SPLIT_MESSAGE_HEADER((byte) 3),
    OUT_OF_ORDER_PACKET((byte) 4);

    private byte value;
    Reason(byte value) {
      this.value = value;
    }
    public byte value() {
      return value;
    }
  }
  
  public short reason;
  public short packetId;
  public short lastProcessedPacketId;
  
  DesyncInMessage() {
    
  }

  @Override
  public void onDeserialize(ByteBuffer msgBuffer) {
    // Only reads the three fields; the desync itself is not handled here.
    reason = msgBuffer.getShort();
    packetId = msgBuffer.getShort();
    lastProcessedPacketId = msgBuffer.getShort();
  }

  @Override
  protected byte getKey() {
    return MessageKey.KEY_COM_DESYNC.value();
  }
}
