/*
 * Decodes a menu selection. After the token come a 4-byte layer id, then 2-byte section and cell
 * indexes, 8 bytes in all.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class MenuSelectInMessage extends InMessage {
  public int layerId;
  public short sectionIndex;
  public short cellIndex;
  
  MenuSelectInMessage() {
  }

  @Override
  protected byte getKey() {
    return MessageKey.KEY_MENU_LAYER_SELECT.value();
  }

  @Override
  public void onDeserialize(ByteBuffer msgBuffer) {
    layerId = msgBuffer.getInt();
    sectionIndex = msgBuffer.getShort();
    cellIndex = msgBuffer.getShort();
  }
  
}
