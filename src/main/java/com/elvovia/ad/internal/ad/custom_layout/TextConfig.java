/*
 * Styling of a text element. gravity starts at Gravity.CENTER, and padding and textSize stay null
 * unless they are set.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public final class TextConfig {
    public String text;
    public int gravity = Gravity.CENTER;
    public String textColor;
    public String backgroundColor;
    public boolean bordered;
    public boolean bold;
    public Integer padding;
    public Integer textSize;
}
