/*
 * Base for received messages: it holds the text, the timestamp and an urgent flag. On construction
 * it scans the text for urgent tags, fills an analytics property object and hands it to the
 * subclass's trackMessageReceived. Subclasses supply equality, serialization, marking read and
 * opening on the phone, while toJson writes only the shared fields.
 */
package com.cymenex.models;

import android.content.Context;
import android.util.Log;

import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReceivedMessage implements Serializable {

    protected String message;
    protected boolean urgent = false;
    protected long timestamp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isUrgent() {
        return this.urgent;
    }

    public  long getTimestamp(){
        return this.timestamp;
    }

    public abstract boolean equals(Object o);

    public abstract int hashCode();


    /**
     * parseTags must run before trackMessageReceived, because subclasses read the urgent flag it
     * sets. Both run before any subclass constructor body, so subclass fields are still unset.
     */
    public ReceivedMessage(long timestamp, String message) {
        this.timestamp = timestamp;
        this.message = message;
        JSONObject j = new JSONObject();
        parseTags(j);
        trackMessageReceived(j);
    }

    private static SupportedTag urgentTag = new SupportedTag("urgent", "u");

    /**
     * Lowercases the text, then for each symbol, $ then #, records at most one form, trying long
     * before short and unspaced before spaced, so at most two tags come back. For "Call me #U"
     * only "#u" matches, giving one tag with usedFormat "#u". "#urgent" also contains "#u", but
     * the long form is tried first.
     */
    private ArrayList<IdentifiedTag> extractTags(String origMessage) {
        String message = origMessage.toLowerCase();
        ArrayList<IdentifiedTag> identifiedTags = new ArrayList<>();
        String[] symbols = new String[]{"$", "#"};
        SupportedTag tags[] = new SupportedTag[]{urgentTag};
        for (String symbol : symbols) {
            for (SupportedTag tag : tags) {
                if (message.contains(symbol + tag.longForm)) {
                    identifiedTags.add(new IdentifiedTag(tag, symbol + tag.longForm));
                }
                else if (message.contains(symbol + " " + tag.longForm)) {
                    identifiedTags.add(new IdentifiedTag(tag, symbol + " " + tag.longForm));
                }
                else if (message.contains(symbol + tag.shortForm)) {
                    identifiedTags.add(new IdentifiedTag(tag, symbol + tag.shortForm));
                }
                else if (message.contains(symbol + " " + tag.shortForm)) {
                    identifiedTags.add(new IdentifiedTag(tag, symbol + " " + tag.shortForm));
                }
            }
        }
        return identifiedTags;
    }

    public static class SupportedTag {
        String longForm;
        String shortForm;

        public SupportedTag(String longForm, String shortForm) {
            this.longForm = longForm;
            this.shortForm = shortForm;
        }
    }

    public static class IdentifiedTag {
        SupportedTag tag;
        String usedFormat;
        public IdentifiedTag(SupportedTag tag, String usedFormat) {
            this.tag = tag;
            this.usedFormat = usedFormat;
        }
    }

    abstract protected void serialize(JSONObject o);

    abstract protected void trackMessageReceived(JSONObject eventProperties);

    protected void parseTags(JSONObject eventProperties) {
        try {
            // A null message makes extractTags throw; the exception is logged and no properties
            // are set.
            ArrayList<IdentifiedTag> tags = extractTags(this.message);
            if (tags.size() > 0) {
                urgent = true;
                eventProperties.put("contains_tag", true);
                eventProperties.put("urgent", true);
                eventProperties.put("tag1", tags.get(0).tag.longForm);
                eventProperties.put("tag1_format", tags.get(0).usedFormat);
                eventProperties.put("num_tags", tags.size());
                Analytics.trackEvent("Received Urgent Message", eventProperties);
            }
            else {
                // This check uses the original case, so a message whose only mention is "Urgent"
                // is not flagged as a missed tag.
                if (message.contains("urgent")) {
                    eventProperties.put("missed_urgent", true);
                }
                eventProperties.put("contains_tag", false);
            }
        }
        catch (Exception e) {
            AWException.log(e);
        }
    }

    abstract public void markRead(Context c);
    abstract public void openOnPhone(Context c);

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("msg", message);
            j.put("timestamp", timestamp);
            j.put("urgent", urgent);
        } catch (JSONException e) {
            Log.e("CymenexJS", "Error creating Message JSON : " + e);
            AWException.log(e);
            // Callers get null rather than a partly filled object when writing fails.
            j = null;
        }
        return j;
    }
}
