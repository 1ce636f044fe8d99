/*
 * Packs outgoing messages into one packet of at most 110 bytes: a 2-byte packet id, then message
 * bytes. appendMessage splits off any part of a message that does not fit and hands it back to the
 * caller. Only messages written in full are kept in completeMessages, so onDelivered and
 * onCriticalError reach only those. onFailed records the transaction id and clears the transaction
 * id and sending flag.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.util.AWLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataPacket {
  /**
   * Shared by all packets and post-incremented, so the first packet gets id -1, then 0, 1 and so
   * on, going back to -1 once the counter passes 30000.
   */
  private static short curPacketId = -1;

  public static final int MAX_ATTEMPTS = 5;
  public static final int MAX_PACKET_SIZE = 110;
  
  ArrayList<OutMessage> completeMessages = new ArrayList<OutMessage>();
  ByteBuffer payload = ByteBuffer.allocate(MAX_PACKET_SIZE);
  ArrayList<Integer> failedTransactionIds = new ArrayList<Integer>();
  
  int payloadSize = 0;
  boolean sending = false;
  int transactionId = -1;
  short packetId = -1;
  int numFailedAttempts = 0;
  
  public int getNumFailedAttempts() {
    return numFailedAttempts;
  }

  ByteBuffer appendMessage(OutMessage message,
                           ByteBuffer unsentMessage) {
    // TODO: Use payload.capacity() instead?
    payload.order(PebbleIO.endianess);

    // Allocate packet id
    if (payloadSize == 0) {
      packetId = curPacketId++;
      // Wrap packet ids around after 30,000.
      if (curPacketId > 30000) {
        curPacketId = -1;
      }

      // Append packet id
      payload.putShort(packetId);
      payloadSize += 2;
    }
    
    int fullDataIterator = 0;
    // Copies by absolute index from 0 up to capacity, so the source buffer's position is not used.
    // Example: an empty packet spends 2 bytes on the id, so a 150-byte message puts 108 bytes here
    // and a 42-byte remainder is returned.
    while (payload.hasRemaining() && fullDataIterator < unsentMessage.capacity()) {
      payload.put(unsentMessage.get(fullDataIterator));
      fullDataIterator++;
      payloadSize++;
    }
    
    ByteBuffer remainder = null;
    if (fullDataIterator < unsentMessage.capacity()) {
      int remainderSize = unsentMessage.capacity() - fullDataIterator;
      remainder = ByteBuffer.allocate(remainderSize);
      remainder.order(PebbleIO.endianess);
      for (int i = 0; i < remainderSize; ++i) {
        remainder.put(unsentMessage.get(fullDataIterator));
        ++fullDataIterator;
      }
      return remainder;
    }

    // Only if the entire message was written should it be added to the complete list
    completeMessages.add(message);

    // Null tells the caller that the whole message fit into this packet.
    return null;
  }
  
  int getRemainingCapacity() {
    return MAX_PACKET_SIZE - payloadSize;
  }
  
  void onDelivered(Context c) {
    AWLog.v("Delivered packet " + packetId + " transactionId: " + transactionId);
    for (int i = 0; i < completeMessages.size(); i++) {
      AWLog.d("Delivered message with key: "+ completeMessages.get(i).getKey());
      completeMessages.get(i).onDelivered(c);
    }
    PebbleIO.onSuccessfulCommunication(c);
  }

  void onFailed(Context c) {
    AWLog.e("Failed delivering packet " + packetId + " transactionId: " + transactionId);

    ++numFailedAttempts;
    // Kept so that hasFailedWithTransactionId still matches this id after transactionId is reset
    // to -1 below.
    failedTransactionIds.add(transactionId);
    transactionId = -1;
    sending = false;
    if (numFailedAttempts > MAX_ATTEMPTS) {
      // TODO: give up after too many failed attempts.
    }
  }
  
  boolean hasFailedWithTransactionId(int transactionId) {
    return failedTransactionIds.contains(transactionId);
  }

  public void onCriticalError(Context c) {
    for (int i = 0; i < completeMessages.size(); i++) {
      completeMessages.get(i).onFailed(c);
    }
  }
}
