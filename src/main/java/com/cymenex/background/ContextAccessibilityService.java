/*
 * Listens to accessibility events from one package and, for notification-state events, recovers
 * the notification's visible text by reading the private action list of its RemoteViews through
 * reflection, then prints three of the collected strings. Connection and interruption are reported
 * as PebbleIO alerts. A second helper inflates the notification's layout locally, reapplies its
 * RemoteViews to it and sends the event's content description as an alert.
 */
package com.cymenex.background;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RemoteViews;

import com.cymenex.pebble.PebbleIO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContextAccessibilityService extends AccessibilityService {
    @Override
    public void onInterrupt() {
        // Called by the system when feedback is interrupted; the alert has an empty title and the
        // text "interrupt".
        PebbleIO.sendAlertToPebble(this, "", "interrupt");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only notification-state changes go on to text extraction; announcement events are
        // matched but lead to no work.
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
        {
            processNotificationEvent(event);
        }
        else if(event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        System.out.println("ACCESSIBILITY SERVICE STARTED");
        // A fresh info object replaces the service configuration, so from here on events come only
        // from the single listed package, though of every event type.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.packageNames = new String[]
                {"com.google.android.googlequicksearchbox"};
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        setServiceInfo(info);
        PebbleIO.sendAlertToPebble(this, "Accessibility", "Connected");

    }
    private void processNotificationEvent(AccessibilityEvent event) {
        Notification notification = (Notification) event.getParcelableData();
        // getParcelableData is null for events that carry no notification, and without a content
        // view there are no actions to read, so both cases return early.
        if (notification == null || notification.contentView == null) return;
        RemoteViews views = notification.contentView;
        Class secretClass = views.getClass();

        try {
            Map<Integer, String> text = new HashMap<Integer, String>();

            // getDeclaredFields covers only the runtime class itself, so if mActions sits on a
            // superclass nothing matches and nothing is printed.
            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                if (!outerFields[i].getName().equals("mActions")) continue;

                // The field is private, so access must be opened first; otherwise get throws
                // IllegalAccessException, which lands in the catch below.
                outerFields[i].setAccessible(true);

                @SuppressWarnings("unchecked") ArrayList<Object> actions = (ArrayList<Object>)
                        outerFields[i].get(views);
                for (Object action : actions) {
                    // value and type are read from the action's own class, viewId from its direct
                    // superclass; a field that does not exist leaves its variable null.
                    Field innerFields[] = action.getClass().getDeclaredFields();

                    Object value = null;
                    Integer type = null;
                    Integer viewId = null;
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        }
                    }
                    innerFields = action.getClass().getSuperclass().getDeclaredFields();
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("viewId")) {
                            viewId = field.getInt(action);
                        }
                    }
                    // Only actions with a non-null value and a type of 9 or 10 are kept, keyed by
                    // view id; a later action on the same view id overwrites an earlier one.
                    if (type != null && value != null && (type == 9 || type == 10)) {
                        text.put(viewId, value.toString());
                    }
                }

                //Print the title, info and text.
                System.out.println("title is: " + text.get(android.R.id.title));
                // get returns null for an id that no kept action targeted, and the concatenation
                // then prints "null".
                System.out.println("info is: " + text.get(0x0102031A));
                System.out.println("text is: " + text.get(0x01020046));
            }
        } catch (Exception e) {
            // Any reflection failure, bad cast or null action list ends extraction for this
            // notification only and is printed, so later events are still handled.
            e.printStackTrace();
        }
    }
    private void processContentEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo nodeInfo = event.getSource();
        Notification notification = (Notification) event.getParcelableData();
        if (notification != null) {
            try {
                RemoteViews views = notification.contentView;
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup localView = (ViewGroup) inflater
                        .inflate(views.getLayoutId(), null);
                // reapply runs the RemoteViews actions against the detached, locally inflated
                // layout; the view is not attached or kept past this method.
                views.reapply(getApplicationContext(), localView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The source node is recycled only in the branch where a notification was present.
            nodeInfo.recycle();
            // Concatenating with an empty string turns a null content description into the text
            // "null" instead of throwing.
            PebbleIO.sendAlertToPebble(this,"Content", ""+event.getContentDescription());
        }
    }

}
