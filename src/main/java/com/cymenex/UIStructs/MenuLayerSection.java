/*
 * Groups a titled list of menu cells into one section. The constructor keeps the caller's list
 * itself rather than a copy.
 */
package com.cymenex.UIStructs;

import java.util.ArrayList;

public class MenuLayerSection {
    ArrayList<MenuLayerCell> cells = new ArrayList<MenuLayerCell>();
    String title;

    public MenuLayerSection(String title, ArrayList<MenuLayerCell> cells)
    {

        this.title = title;
        this.cells = cells;
    }
}
