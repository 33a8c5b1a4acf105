package com.elvovia.ad.internal.ad.custom_layout;

import java.util.ArrayList;
import java.util.List;

/** Elements and click areas placed on a design of baseWidth x baseHeight. */
public final class CustomLayout {
    public int baseWidth;
    public int baseHeight;
    public List<LayoutElement> elements = new ArrayList<>();
    public List<ClickArea> clickAreas = new ArrayList<>();
}
