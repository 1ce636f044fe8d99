/*
 * Tests that build watch UI on the phone side and send it out. Most tests assemble a Window from
 * layers and hand it to PebbleIO.pushWindow. testTextLayer and testMenuLayer instead wrap the
 * window in a Controller and push it on the ControllerStack, while testAnimation and testWatchFace
 * call resetWithController. runTest is the entry point and calls only testWatchFace. testVibration
 * sends no UI: it queues a message directly and keeps static state between calls.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.UIStructs.BoxGraphic;
import com.cymenex.UIStructs.CircleGraphic;
import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.CountdownLayer;
import com.cymenex.UIStructs.EventAction;
import com.cymenex.UIStructs.EventActionTable;
import com.cymenex.UIStructs.FrameAnimationAction;
import com.cymenex.UIStructs.GraphicLayer;
import com.cymenex.UIStructs.ImageData;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.LineGraphic;
import com.cymenex.UIStructs.MenuLayer;
import com.cymenex.UIStructs.MenuLayerCell;
import com.cymenex.UIStructs.MenuLayerSection;
import com.cymenex.UIStructs.Point;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.TimeUnit;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.UseCase;
import com.cymenex.pebble_app.Watchface;

import java.util.ArrayList;
import java.util.Date;

/**
 * Collection of functional tests that push UI to the watch.
 */
public class FunctionalTest {
  /**
   * Shared across calls and never reset, so the message testVibration sends depends on how many
   * times it ran before. Because it starts false, the first call starts a vibration.
   */
  private static boolean vibrationCancel = false;

  /** Runs a chosen test. */
  public static void runTest(Context c) {
    // Only this test runs. Change this call to exercise a different test method.
    testWatchFace(c);
  }

  /**
   * Test case for CountdownLayer.
   *
   * @param c Context
   */
  public static void testCountdown(Context c) {
    Window window = new Window();
    // The three TimeUnit values are combined with bitwise OR into one byte mask. The #{...}
    // markers in the format string are passed through as they stand.
    CountdownLayer layer =
        new CountdownLayer(new Rect(10, 50, 80, 50), TextLayer.Font.GOTHIC_14,
                           "Time: #{time} h:#{h} 0h:#{0h} m:#{m}.", new Date(),
                           (byte)(TimeUnit.HOUR.value | TimeUnit.MINUTE.value |
                           TimeUnit.SECOND.value));
    // Clear background and white text are set directly here, not through a ColorScheme.
    layer.setBackgroundColor(Color.CLEAR);
    layer.setTextColor(Color.WHITE);
    window.addLayer(layer);

    PebbleIO.pushWindow(c, window);
  }

  /**
   * Test case for Graphics elements.
   *
   * @param c Context
   */
  public static void testCustomGraphics(Context c) {
    Window window = new Window();
    window.setBackgroundColor(Color.WHITE);

    GraphicLayer layer1 = new GraphicLayer(new Rect(0, 0, 140, 140));
    BoxGraphic box = new BoxGraphic(new Rect(0, 0, 30, 30), Color.BLACK, Color.CLEAR, 8);
    layer1.addElement(box);

    GraphicLayer layer2 = new GraphicLayer(new Rect(0,0,140,140));
    CircleGraphic circle = new CircleGraphic(new Point(50,50), Color.WHITE, Color.WHITE, 15);
    layer2.addElement(circle);
    LineGraphic line = new LineGraphic(new Point(25,50), new Point(75,100), Color.WHITE);
    layer2.addElement(line);
    // Only layer1 is added to the window. layer2, which holds the circle and the line, reaches the
    // window as layer1's child.
    layer1.addChild(layer2);
    
    window.addLayer(layer1);

    PebbleIO.pushWindow(c, window);
  }

  /**
   * Test case for testing view hierarchy.
   *
   * @param c Context
   */
  public static void testViewHierarchy(Context c) {
    Window window = new Window();
    // Builds a chain three layers deep: window, then parent, then child, then nested child. Each
    // TextLayer is added as a child of the one above it.
    TextLayer parentLayer =
        new TextLayer(new Rect(0, 0, 140, 140),
                   TextLayer.Font.GOTHIC_14, "parent");
    window.addLayer(parentLayer);

    TextLayer childLayer =
        new TextLayer(new Rect(20, 20, 140, 60),
                   TextLayer.Font.GOTHIC_14, "child");
    parentLayer.addChild(childLayer);

    TextLayer nestedChildLayer =
        new TextLayer(new Rect(20, 20, 140, 30),
                   TextLayer.Font.GOTHIC_14, "nested child");
    childLayer.addChild(nestedChildLayer);

    PebbleIO.pushWindow(c, window);
  }

  public static void testLine(Context c) {
    Window window = new Window();
    // A plain Layer with no content, so its white background is all that gets drawn.
    Layer lineLayer = new Layer(new Rect(10, 50, 80, 1));
    lineLayer.setBackgroundColor(Color.WHITE);
    window.addLayer(lineLayer);

    PebbleIO.pushWindow(c, window);
  }

  public static void testLargeBundle(Context c) {
    Window window = new Window();
    // Places three copies of the same image side by side, at x = 0, one image width and two image
    // widths. The image data is loaded in each pass only to read its width.
    for (int i = 0; i < 3; ++i) {
      ImageData img = ImageData.imageDataWithUri(c, "smiley.png");
      ImageLayer imageLayer =
          new ImageLayer(c, img.getWidth() * i, 0, "smiley.png");
      window.addLayer(imageLayer);
    }
    // Runs once, so only a single title layer is added.
    for (int i = 0; i < 1; ++i) {
      TextLayer textLayer1 =
          new TextLayer(new Rect(0, 60, 140, 30),
                        TextLayer.Font.BITHAM_18_LIGHT_SUBSET, "title");
      window.addLayer(textLayer1);
    }
    PebbleIO.pushWindow(c, window);
  }

  /**
   * Uses the caller's text and image, so the same layout can be tried with any content.
   */
  public static void testTextAndImage(Context c, String text, String imageUri) {
    Window window = new Window();
    ImageLayer imageLayer = new ImageLayer(c,
        0, 60, imageUri);
    window.addLayer(imageLayer);
    TextLayer textLayer1 =
        new TextLayer(new Rect(0, 60, 140, 30), TextLayer.Font.GOTHIC_14, text);
    window.addLayer(textLayer1);

    PebbleIO.pushWindow(c, window);
  }

  public static void testWeatherApp(Context c) {
    Window window = new Window();

    // Weather icon
    ImageLayer imageLayer = new ImageLayer(c, 0, 0, "smiley.png");
    window.addLayer(imageLayer);

    // Greeting
    TextLayer goodMorning =
        new TextLayer(new Rect(35, 0, 140, 45),
                      TextLayer.Font.GOTHIC_18_BOLD, "Today is looking good!");
    window.addLayer(goodMorning);

    // Forecast
    TextLayer forecast =
        new TextLayer(new Rect(0, 50, 140, 100),
                      TextLayer.Font.GOTHIC_18,
                      "It's 50\u00b0 right now, will be 65\u00b0 at work. "
                      + " ");
    window.addLayer(forecast);

    PebbleIO.pushWindow(c, window);
  }

  public static void testImage(Context c, String imageUri) {
    // Fullscreen window holding one image layer at the origin that shows imageUri.
    Window window = new Window();
    window.setFullscreen(true);

    ImageLayer imageLayer = new ImageLayer(c, 0, 0, imageUri);
    window.addLayer(imageLayer);

    PebbleIO.pushWindow(c, window);
  }

  public static void testTextLayer(Context c, String text) {
    Window window = new Window();
    window.setFullscreen(true);
    
    // Display Layer.
    TextLayer textLayer = new TextLayer(new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT), TextLayer.Font.GOTHIC_18, text);
    window.addLayer(textLayer);
    // Pushed through the ControllerStack with animation, not through PebbleIO.pushWindow.
    ControllerStack.pushController(c, new Controller(window), true /*animated*/);
  }
  
  public static void testMenuLayer(Context c) {
    Window window = new Window();
    window.setFullscreen(true);
    window.setBackgroundColor(Color.WHITE);

    // Menu layer.
    ArrayList<MenuLayerSection> sections = new ArrayList<MenuLayerSection>();
    // Two sections of three cells each, six cells in all. Cell titles restart at 0 in every
    // section, and every cell uses head.png.
    for (int i = 0; i < 2; i++) {
      ArrayList<MenuLayerCell> cells = new ArrayList<MenuLayerCell>();
      for (int j = 0; j < 3; j++) {
        MenuLayerCell cell = new MenuLayerCell("Title " + j, "Subtitle " + j , "head.png");
        cells.add(cell);
      }
      MenuLayerSection section = new MenuLayerSection("Section " + i, cells);
      sections.add(section);
    }

    MenuLayer menuLayer = new MenuLayer(new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT), sections);
    menuLayer.setBackgroundColor(Color.WHITE);
    window.addLayer(menuLayer);
    ControllerStack.pushController(c, new Controller(window), true /*animated*/);
  }
  
  public static void testVibration(Context c) {
    // The static toggle decides whether this call cancels a vibration or starts one.
    if (vibrationCancel) {
      CancelVibrationOutMessage vibeMessage = new CancelVibrationOutMessage();
      PebbleIO.queueMessage(c, vibeMessage);
    } else {
      Integer[] vibrationTimeMs = {100, 100, 300, 300};
      VibrationOutMessage vibeMessage = new VibrationOutMessage(true, true, vibrationTimeMs);
      PebbleIO.queueMessage(c, vibeMessage);
    }
    
    // Alternates between starting and cancelling the vibration on each call.
    vibrationCancel = !vibrationCancel;
  }
  
  @SuppressWarnings("unused")
  public static void testAnimation(Context c) {
    Window window = new Window();
    window.setFullscreen(true);

    TextLayer textLayer = new TextLayer(new Rect(0, 0, 144, 30), TextLayer.Font.GOTHIC_18, "move!");
    window.addLayer(textLayer);
    
    // The trigger is one single click on the UP button at normal level.
    InputEvent triggerEvent = new InputEvent(InputEvent.ButtonId.UP.value(),          // Button id
        InputEvent.ButtonClickType.SINGLE_CLICK.value(), 
        (byte)1,                 // # of clicks
        InputEvent.InputLevel.NORMAL.value());                 // Level
    // The action targets the text layer by its id. It reaches the watch through the event-action
    // table attached to the window below.
    FrameAnimationAction anim =
        new FrameAnimationAction(triggerEvent,
                                 textLayer.getLayerId(),
                                 (short) 1000,
                                 (short) 2000,
                                 new Rect(50, 120, 144, 30));
    ArrayList<EventAction> actions = new ArrayList<EventAction>();       
    actions.add(anim);
    
    EventActionTable eventActionTable = new EventActionTable(actions);
    window.setEventActionTable(eventActionTable);
   
    // Uses resetWithController with this window, unlike the pushController call in testTextLayer.
    ControllerStack.resetWithController(c, new Controller(window));
  }
  
  public static void testWatchFace(Context context) {
    // Starts the watchface with an empty UseCase list.
    ControllerStack.resetWithController(context, new Watchface(context, new ArrayList<UseCase>()));
  }

}
