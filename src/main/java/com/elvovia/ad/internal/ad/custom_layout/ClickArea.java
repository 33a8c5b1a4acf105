package com.elvovia.ad.internal.ad.custom_layout;

/** A tappable area: action is the raw code (2 finish, 3 replay, 4 pause, 5 play, 6 mute, 7 unmute, 8 open url). */
public final class ClickArea {
    public int left;
    public int top;
    public int width;
    public int height;
    public int zIndex;
    public int action;
    public String url;
    public LayoutConstraint constraint;
}
