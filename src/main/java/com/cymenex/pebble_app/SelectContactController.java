/*
 * Builds a watch window listing the SMS quick contacts in one "Favorites" menu section. When a
 * selection arrives for that window, it replaces itself on the controller stack with a
 * message-picking controller for the chosen contact. The selected cell index is used to index back
 * into the same quickContacts list, so cells and list must share one order. The selectedContact
 * flag, set on selection, lets onPopped tell a bounce from a completed choice, and push, select
 * and pop each send an analytics event.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.MenuLayer;
import com.cymenex.UIStructs.MenuLayerCell;
import com.cymenex.UIStructs.MenuLayerSection;
import com.cymenex.UIStructs.MenuSelectItemEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.Window;
import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.models.Taxonomy;
import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.MenuSelectInMessage;
import com.cymenex.pebble.WindowPoppedInMessage;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectContactController extends Controller {
    
    MessageConfirmationController.MessageActionListener listener;
    AWSettings.SMSSettings smsSettings;
    private boolean firstLaunchEver;
    /**
     * Set once a selection for this window is handled; onPopped reads it to decide whether to
     * report a bounce.
     */
    private boolean selectedContact = false;
    
    public SelectContactController(Context ctx,
            AWSettings.SMSSettings smsSettings,
            MessageConfirmationController.MessageActionListener listener,
            boolean firstLaunchEver) {
        
        this.smsSettings = smsSettings;
        this.listener = listener;
        this.firstLaunchEver = firstLaunchEver;
        
        // The window is built during construction and reads smsSettings.quickContacts, so the
        // fields above must be assigned first.
        createWindow(ctx);
    }
    @SuppressWarnings("deprecation")
    public void createWindow(Context ctx)
    {
        Window win = new Window();
        win.setBackgroundColor(Color.WHITE);
        win.setFullscreen(false);

        // One cell per quick contact, in list order, so a cell's position equals the contact's
        // index; an empty contact list gives an empty section.
        ArrayList<MenuLayerCell> cells = new ArrayList<MenuLayerCell>(smsSettings.quickContacts.size());
        for (int i =0; i < smsSettings.quickContacts.size(); i++)
        {
            cells.add(i, new MenuLayerCell(smsSettings.quickContacts.get(i).getDisplayName(), null, null));
        }
        
        
        ArrayList<MenuLayerSection> sections = new ArrayList<MenuLayerSection>();
        sections.add(new MenuLayerSection("Favorites", cells));
        
        MenuLayer menuLayer = new MenuLayer(Rect.getScreenRectWithBar(),
                sections);
        
        // Attaches an action keyed to this menu layer's id that shows a "Loading..." window when
        // one of its items is selected.
        PushLoadingWindowAction pushLoadingWindowAction = new PushLoadingWindowAction(
                new MenuSelectItemEvent(menuLayer.getLayerId(), (short) (-1), (short) (-1)),
                true,
                "Loading...",
                null,
            false);
        
        
        win.addEventAction(pushLoadingWindowAction);
        
        win.addLayer(menuLayer);
        
        setWindow(win);
        
    }

    
    
    
    @Override
    public void onMessageReceived(Context c, InMessage msg) {
        super.onMessageReceived(c, msg);

        // Exact class comparison, so only messages whose runtime class is MenuSelectInMessage
        // itself are handled, not subclasses.
        if (msg.getClass() == MenuSelectInMessage.class)
        {
            MenuSelectInMessage menuSelectMsg = (MenuSelectInMessage) msg;
            // Only selections from this controller's own window are acted on; selections from
            // other windows fall through untouched.
            if (getWindow() != null && getWindow().containsLayerId(menuSelectMsg.layerId))
            {
                try {
                    // Set before anything below can throw, so even if building the next controller
                    // fails and is logged, onPopped will not count this as a bounce.
                    selectedContact = true;
                    Taxonomy taxonomy = Taxonomy.getTaxonomy(c);
                    Analytics.recordABTestEvent("EnteredSMSTaxonomy");
                    
                    // cellIndex maps straight into quickContacts because the cells were added in
                    // the same order; an out-of-range index throws, is logged by the outer catch,
                    // and this controller stays on the stack.
                    ContactsHelper.AWContact contact = smsSettings.quickContacts.get(menuSelectMsg.cellIndex);
                    QuickMessageController quickMessageController = 
                            new QuickMessageController(taxonomy.getRootMessages(),
                                    null, 
                                    contact.getPhoneNumber(),
                                    contact.getDisplayName(),
                                    listener,
                                new Taxonomy.UserBehaviorStats(false, firstLaunchEver));
                    
                    // Replacing instead of pushing means backing out of the message controller
                    // skips this contact list.
                    ControllerStack.replaceController(c, this, quickMessageController, true);                    
                    JSONObject eventProperties = new JSONObject();
                    // Separate try so an analytics failure is logged on its own; the controller
                    // swap above has already happened by then.
                    try {
                        eventProperties.put("num_messages", smsSettings.quickMessages.size());
                        eventProperties.put("num_contacts", smsSettings.quickContacts.size());
                        eventProperties.put("First Launch Ever", firstLaunchEver);
                        Analytics.trackPebbleEvent("Selected SMS Contact", eventProperties);
                        Analytics.flush();
                        
                    } catch (Exception e) {
                        AWException.log(e);
                    }
                } catch (Exception e) {
                    AWException.log(e);
                }
                
            }
        }
        
    }

    @Override
    public void onPushed(Context c) {
        super.onPushed(c);
        JSONObject eventProperties = new JSONObject();
        try {
            // Reports that the contact list was shown, with the counts of quick messages and quick
            // contacts and the first-launch flag.
            eventProperties.put("Num Shortcuts", smsSettings.quickMessages.size());
            eventProperties.put("Nym Contacts", smsSettings.quickContacts.size());
            eventProperties.put("First Launch Ever", firstLaunchEver);
            Analytics.trackPebbleEvent("Showing SelectContactController", eventProperties);
            
            Analytics.flush();
        } catch (Exception e) {
            AWException.log(e);
        }
    }    
    
    @Override
    public void onPopped(Context c, WindowPoppedInMessage poppedInMessage) {
        super.onPopped(c, poppedInMessage);
        
        // Popped without a contact having been selected
        if ( !selectedContact )
        {
            JSONObject eventProperties = new JSONObject();
            try {
                // The bounce event carries the same three property keys as the selection event in
                // onMessageReceived.
                eventProperties.put("num_messages", smsSettings.quickMessages.size());
                eventProperties.put("num_contacts", smsSettings.quickContacts.size());
                eventProperties.put("First Launch Ever", firstLaunchEver);
                Analytics.trackPebbleEvent("Bounced SelectContactController", eventProperties);
                Analytics.flush();
                
            } catch (Exception e) {
                AWException.log(e);
            }
        }
        
    }
    
}
