package com.cymenex.UIStructs;

import android.content.Context;

import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.RemoteEventInMessage;
import com.cymenex.pebble.WindowPoppedInMessage;

import java.util.ArrayList;
import java.util.Random;

public class Controller {
    int pushedWindowId;
    /**
     * A random id is set per instance. Uniqueness is not checked, and the id may be negative or
     * zero.
     */
    int controllerId = new Random().nextInt();
    private ArrayList<Integer> oldWindowIds = new ArrayList<>();

    Window window;

    public Controller() {
    }
    public Controller(Window window) {
        this.window = window;
    }

    public int getWindowId() {
        // Returns 0 while no window is set.
        return window == null ? 0 : window.getWindowId();
    }

    public Window getWindow() {
        return window;
    }

    public int getControllerId() {
        return controllerId;
    }
    public ArrayList<Integer> getOldWindowIds() {
        // When the list is null, a new empty list is returned, so adding to it does not change
        // this controller.
        return oldWindowIds == null ? new  ArrayList<Integer>() : oldWindowIds;
    }
    public void setOldWindowIds(ArrayList<Integer> oldWindowIds) {
        this.oldWindowIds = oldWindowIds;
    }

    /**
     * Linear scan; a null list gives false.
     */
    public boolean hasOldWindowId(int windowId) {
        boolean found = false;
        if (oldWindowIds != null) {
            for (Integer oldWindowId : oldWindowIds) {
                if (oldWindowId == windowId) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }


    public void storePushedWindowId() {
        // Requires a window; throws NullPointerException if none is set.
        pushedWindowId = window.getWindowId();
    }

    public int getPushedWindowId() {
        return pushedWindowId;
    }


    public void setWindow(Window newWindow) {
        this.window = newWindow;
    }

    protected void pushController(Context c, Controller controller, boolean animated) {
        ControllerStack.pushController(c, controller, animated);
    }

    public void onPushed(Context c) {
    }

    public void onPopped(Context c, WindowPoppedInMessage poppedInMessage) {
    }

    public void onWindowReplaced(Context c) {
        // Records the replacement window's id, or 0 if the window is null.
        this.pushedWindowId = this.getWindowId();
    }

    public void onMessageReceived(Context c, InMessage msg) {
        // Exact class match, so subclasses of RemoteEventInMessage are ignored. A window must be
        // set.
        if (msg.getClass() == RemoteEventInMessage.class) {
            RemoteEventListener listener = window.getRemoteEventListenerWithId(((RemoteEventInMessage)msg).getListenerId());
            // Listener ids that this window does not know are ignored.
            if (listener != null) {
                listener.trigger();
            }
        }
    }
}
