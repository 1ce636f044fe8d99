/*
 * Shared base for instant-message pages. It holds the received message, the canned-reply tree and
 * the creating context, and derives the body and timestamp from the message. The constructor calls
 * setMessage, which each subclass implements.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.ReceivedMessage;
import com.cymenex.models.Taxonomy;

public abstract class InstantMessagePage extends MessagePage implements MessageConfirmationController.MessageActionListener {
    ReceivedMessage messageData;
    Taxonomy.Node taxonomyRootNode;

    Context storedContext;

    protected InstantMessagePage(Context c, String actionPath, ReceivedMessage messageData, Taxonomy.Node taxonomyRootNode) {
        super(actionPath);
        this.taxonomyRootNode = taxonomyRootNode;
        storedContext = c;
        setMessage(c, messageData);
    }

    @Override
    public String getBody() {
        return messageData == null ? "" : messageData.getMessage();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public long getTimestamp() {
        // Uses integer division by 1000, e.g. 1500 becomes 1; a missing message gives 0.
        return messageData == null ? 0 : messageData.getTimestamp() / 1000;
    }

    public void update(Context c, ReceivedMessage message) {
        // Replaces the message and calls onUpdated only when it differs by equals, so delivering
        // the same message again causes no refresh.
        if (messageData == null || !messageData.equals(message)) {
            setMessage(c, message);
            onUpdated(c);
        }
    }

    public ReceivedMessage getMessageData() {
        return messageData;
    }

    public abstract void setMessage(Context c, ReceivedMessage message);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Pages are equal only when they have the same concrete class and equal messages. hashCode
        // uses the same message, so the two agree.
        if (o == null || getClass() != o.getClass()) return false;

        InstantMessagePage that = (InstantMessagePage) o;

        if (messageData != null ? !messageData.equals(that.messageData) : that.messageData != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return messageData != null ? messageData.hashCode() : 0;
    }
}
