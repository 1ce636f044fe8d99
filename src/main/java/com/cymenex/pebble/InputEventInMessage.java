/*
 * Decodes a button event from the watch into an InputEvent.
 */
package com.cymenex.pebble;

import com.cymenex.UIStructs.InputEvent;

import java.nio.ByteBuffer;

public class InputEventInMessage extends InMessage {
  InputEvent inputEvent;
  public int windowId;
  
  InputEventInMessage() {
  }

  @Override
  protected byte getKey() {
    return MessageKey.KEY_INPUT_EVENT.value();
  }
  
  @Override
  public void onDeserialize(ByteBuffer msgBuffer) {
    // Reads four single bytes in the order the InputEvent constructor takes them: button id, click
    // type, click count, input level.
    byte buttonId = msgBuffer.get();
    byte buttonClickType = msgBuffer.get();
    byte numClicks = msgBuffer.get();
    byte inputLevel = msgBuffer.get();
    inputEvent = new InputEvent(buttonId, buttonClickType, numClicks, inputLevel);
  }
}
