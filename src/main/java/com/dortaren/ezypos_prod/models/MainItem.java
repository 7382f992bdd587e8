/*
 * Describes one menu entry: a name, a color string, an icon array and an EMenuItem, all fixed by
 * the constructor, plus settable flags and display values. The constructor sets isSwitch to false,
 * while isEnable, drawableId and colorTitle keep Java defaults (false, 0, null) until set.
 */
package com.dortaren.ezypos_prod.models;

import com.dortaren.ezypos_prod.helper.EMenuItem;

public class MainItem {

    private String item_name;
    /**
     * The empty default is always overwritten by the only constructor, so passing null there
     * leaves null here.
     */
    private String item_color = "";
    private int[] item_icon;
    private EMenuItem menuItem;
    private int drawableId;
    private String colorTitle;
    private boolean isSwitch;
    private boolean isEnable;


    public MainItem(String item_name, String item_color, int[] item_icon, EMenuItem menuItem) {
        this.item_name = item_name;
        this.item_color = item_color;
        this.item_icon = item_icon;
        this.menuItem = menuItem;
        this.isSwitch = false;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean be_enable) {
        isEnable = be_enable;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public String getColorTitle() {
        return colorTitle;
    }

    public void setColorTitle(String colorTitle) {
        this.colorTitle = colorTitle;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public String getItem_name() {
        return item_name;
    }

    public String getItem_color() {
        return item_color;
    }

    public int[] getItem_icon() {
        return item_icon;
    }

    public EMenuItem getMenuItem() {
        return menuItem;
    }
}
