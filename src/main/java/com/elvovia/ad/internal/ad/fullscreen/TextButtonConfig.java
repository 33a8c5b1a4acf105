/*
 * The text, text colour and background colour of a fullscreen text button.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public final class TextButtonConfig {
    public String text;
    public String textColor;
    public String backgroundColor;
}
