package com.cymenex.pebble;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.PaginationLayer;
import com.cymenex.UIStructs.ScrollLayer;
import com.cymenex.UIStructs.SerializableStruct;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;

// TODO: maybe introduce more colors for more precise coloring of elements
public class ColorScheme {
  Color backgroundColor;
  Color contentColor;

  /**
   * Creates a ColorScheme with the specified background color and a good
   * contrast content color.
   *
   * @param backgroundColor The background color.
   */
  public ColorScheme(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
    // Any background other than WHITE, including CLEAR, gets white content so text stays readable.
    if (backgroundColor == Color.WHITE) {
      contentColor = Color.BLACK;
    } else {
      contentColor = Color.WHITE;
    }
  }

  /**
   * Applies the content color to text and icons/images in the passed in
   * struct. Also applies a transparent background color to those elements.
   */
  public void apply(SerializableStruct item) {
    // TODO: make sure that arbitrary mixed color schemes work
    // TODO: move into individual objects
    if (item.getClass() == Layer.class ||
        item.getClass() == ScrollLayer.class ||
        item.getClass() == PaginationLayer.class ||
        item.getClass() == ImageLayer.class) {
      // Image layers only get a clear background; their content is never tinted.
      Layer l = (Layer) item;
      l.setBackgroundColor(Color.CLEAR);
    } else if (item.getClass() == TextLayer.class) {
      // TextLayer is the only element given the content color.
      TextLayer t = (TextLayer) item;
      t.setTextColor(contentColor);
      t.setBackgroundColor(Color.CLEAR);
    }
  }

  /**
   * Applies the background color to specific elements.  This color should
   * only be applied to the root UI object after apply() has been called on
   * any others.
   * @param item Struct to apply to the background of
   */
  public void applyToBackground(SerializableStruct item) {
    // TODO: consolidate as casts are necessary
    if (item.getClass() == Layer.class ||
        item.getClass() == ScrollLayer.class ||
        item.getClass() == PaginationLayer.class) {
      Layer l = (Layer) item;
      l.setBackgroundColor(backgroundColor);
    } else if (item.getClass() == Window.class) {
      // Window has its own setter, so it needs a separate branch and cast.
      Window w = (Window) item;
      w.setBackgroundColor(backgroundColor);
    }
  }
}
