package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

public final class LayoutElement {
    /** What an element shows: type is the raw code (1 text, 2 image, 3 movie, 4 HTML, 5 slideshow, 6 content, 7 custom view, 8 image strip). */
    public static final class Content {
        public int type;
        public AdData image;
        public FormatConfig format;
        public TextConfig text;
        public Slideshow slideshow;
        public ImageStrip imageStrip;
        public AdData contentData;
        public String customViewData;
    }

    public int left;
    public int top;
    public int width;
    public int height;
    public int zIndex;
    public int flags;
    public LayoutConstraint constraint;
    public Content content = new Content();
}
