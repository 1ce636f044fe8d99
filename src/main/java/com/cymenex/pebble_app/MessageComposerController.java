/*
 * Builds a short message on the watch in steps, from fixed phrase menus. Each selection appends
 * the chosen phrase to composedMessage and replaces the window with the next menu. The first menu
 * offers sentence openings, the second the rest of the request, and every later step the same
 * three endings.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.MenuLayer;
import com.cymenex.UIStructs.MenuLayerCell;
import com.cymenex.UIStructs.MenuLayerSection;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.Window;
import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.MenuSelectInMessage;
import com.cymenex.util.AWException;

import java.util.ArrayList;

public class MessageComposerController extends Controller {

    String[] currentOptions;

    String composedMessage = "";
    /**
     * Counts the selections handled so far; it decides which option list comes next.
     */
    int curIteration = 0;

    String phoneNumber;

    public MessageComposerController(Context ctx, String phoneNumber) {
        this.phoneNumber = phoneNumber;
        createWindow(ctx, new String[] {"What do you want ", "When do you want ", "Do you want me to "});
    }

    public void createWindow(Context ctx, String[] options) {
        Window w = new Window();
        w.setBackgroundColor(Color.WHITE);
        w.setFullscreen(true);

        currentOptions = options;
        String title = null;
        // The section title shows the last 15 characters of the text so far plus "...", e.g. for a
        // 25-character message it shows characters 11 to 25. Before any selection the title stays
        // null.
        int charCount = 15;
        if (composedMessage.length() > 0) {
            if (composedMessage.length() > charCount)
                title = composedMessage.substring(composedMessage.length() - charCount);
            else
                title = composedMessage;
            title += "...";
        }

        ArrayList<MenuLayerCell> cells = new ArrayList<MenuLayerCell>(options.length);
        for (int i=0; i<options.length; i++) {
            cells.add(i, new MenuLayerCell(options[i], null, null));
        }

        ArrayList<MenuLayerSection> sections = new ArrayList<MenuLayerSection>();
        sections.add(new MenuLayerSection(title, cells));

        MenuLayer menuLayer = new MenuLayer(Rect.getScreenRectWithBar(), sections);
        w.addLayer(menuLayer);

        setWindow(w);
    }

    @Override
    public void onMessageReceived(Context c, InMessage msg) {
        super.onMessageReceived(c, msg);
        if (msg.getClass() == MenuSelectInMessage.class) {
            MenuSelectInMessage menuSelectMsg = (MenuSelectInMessage)msg;

            // Only selections from a layer in this controller's window are handled, so menu
            // selections for other controllers are ignored.
            if (getWindow() != null && getWindow().containsLayerId(menuSelectMsg.layerId)) {

                try {
                    curIteration++;
                    // currentOptions must still be the list that was shown when the user selected.
                    // An out-of-range cellIndex throws, and the catch below only logs it.
                    String option = currentOptions[menuSelectMsg.cellIndex];
                    composedMessage += option;

                    if (curIteration == 1) {
                        createWindow(c, new String[] {"pick up food ", "pick up the children ", "come home early?"});
                    } else {
                        createWindow(c, new String[] {"on my way home?", "tonight?", "tomorrow?"});
                    }

                    // Hands the rebuilt window to the stack through updateController; no new
                    // controller is pushed.
                    ControllerStack.updateController(c, this, true);
                } catch (Exception e) {
                    AWException.log(e);
                }
            }
        }
    }
}
