package com.cymenex.pebble_app;

import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.SetVisibleAction;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.Page;

/**
 * Message page shown as a header, then an optional title, then the body. Subclasses supply the
 * icon, timestamp, sender, title and body.
 */
public abstract class MessagePage
        extends Page {

    String actionPath = "";

    protected MessagePage(String actionPath) {

        this.actionPath = actionPath;
    }


    public Layer createHeaderLayer(ColorScheme colorScheme) {


        return createStandardHeader(colorScheme,
                getIconUrl(),
                getTimestamp(),
                getSenderDisplayName());
    }

    @Override
    public Layer createContentLayer(ColorScheme colorScheme) {

        // Construct the content for the message. first a layer that contains all the sub-elements
        Layer contentLayer = new Layer(new Rect(0, 0, 144, 138));
        // We want this layer to be the remaining height available after the header which is why we set the GROW_HEIGHT flag here
        contentLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);

        // And we want the children within this layer to be stacked one after the next as opposed to dynamically being positioned
        contentLayer.setFlag(Layer.LayerFlag.STACK_CHILDREN, true);

        // next add the header layer [icon, timestamp, sender]
        Layer headerLayer = createHeaderLayer(colorScheme);
        // Children are stacked in the order they are added, so the header stays on top, above the
        // title and body.
        contentLayer.addChild(headerLayer);

        String titleText = getTitle();

        // Title text, if there is a title
        if (titleText != null)
        {
            TextLayer titleLayer = new TextLayer(new Rect(5, 0, 134, 30), TextLayer.Font.GOTHIC_24_BOLD, titleText);
            // Grow the height of the text to fit its text
            titleLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
            titleLayer.setTextVerticalPadding((byte)5);
            colorScheme.apply(titleLayer);

            contentLayer.addChild(titleLayer);

        }
        // Message body
        { // scope limiter
            // The body is always added, whatever getBody() returns.
            TextLayer bodyLayer = new TextLayer(new Rect(5, 0, 134, 80), TextLayer.Font.GOTHIC_24, getBody());
            // Grow the height of the text to fit its text
            bodyLayer.setFlag(Layer.LayerFlag.GROW_HEIGHT, true);
            bodyLayer.setTextVerticalPadding((byte)10);
            colorScheme.apply(bodyLayer);
            contentLayer.addChild(bodyLayer);
        }
        return contentLayer;
    }


    @Override
    public Layer createPreviewLayer(ColorScheme colorScheme, Window win, Event highlightEvent, Event[] stopHighlightEvents) {
        Layer headerLayer = createHeaderLayer(colorScheme);

        // Both the container and the inverter are 144x50, so the inverter covers the whole header
        // area.
        Layer containerLayer = new Layer(new Rect(0, 0, 144, 50));
        // Hidden inverter over the header, shown while highlighted
        Layer inverterLayer = new Layer(new Rect(0, 0, 144, 50));
        inverterLayer.setInverted(true);
        inverterLayer.setVisible(false);

        // next add the header layer [icon, timestamp, sender]
        containerLayer.addChild(headerLayer);
        containerLayer.addChild(inverterLayer);

        // The actions are registered on the window, not the layer. highlightEvent shows the
        // inverter and every stop event hides it.
        SetVisibleAction showAction = new SetVisibleAction(highlightEvent, inverterLayer.getLayerId(), true);
        win.addEventAction(showAction);

        // stopHighlightEvents must not be null. With an empty array, nothing hides the inverter
        // once it is shown.
        for (int i = 0; i < stopHighlightEvents.length; i++) {
            SetVisibleAction hideAction = new SetVisibleAction(stopHighlightEvents[i], inverterLayer.getLayerId(), false);
            win.addEventAction(hideAction);
        }

        return containerLayer;
    }

    public abstract String getIconUrl();

    public abstract String getSenderDisplayName();

    public abstract long getTimestamp();

    public abstract String getTitle();

    public abstract String getBody();

    public boolean pushLoadingScreenOnSelect() {
        return true;
    }
}
