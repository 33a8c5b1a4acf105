/*
 * Places the elements of a CustomLayout inside a FrameLayout, scaling design coordinates from
 * baseWidth/baseHeight to the size it is given. layoutElements sorts elements by zIndex and hides
 * those whose constraint fails isConditionMet, which reads the overlay's playing, ready and muted
 * state. It creates each missing view once from its content, caches it in viewsByElement and
 * registers it with the viewability tracker, then sets its size, margins and stacking order.
 * setupTouchListener maps taps to a ClickArea through findElementAt and forwards the action to
 * LayoutCallback. setLayout swaps the layout and discards the cached views, so the next
 * layoutElements call rebuilds them.
 */
package com.elvovia.ad.internal.layouter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.CodeConverter;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.custom_layout.ClickArea;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.Gravity;
import com.elvovia.ad.internal.ad.custom_layout.ImageStrip;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConstraint;
import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.Slideshow;
import com.elvovia.ad.internal.ad.custom_layout.TextConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.util.WeakRefList;
import com.elvovia.ad.internal.view.BaseCreativeView;
import com.elvovia.ad.internal.view.ContentView;
import com.elvovia.ad.internal.view.CustomView;
import com.elvovia.ad.internal.view.TouchListener;
import com.elvovia.ad.internal.view.ViewUtils;
import com.elvovia.ad.internal.view.WebViewDestroyer;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Layouter implements ViewUtils.LayoutListener{
    public final Context context;

    /**
     * Bound to the main looper; ImageCycler posts its next frame through this handler.
     */
    public final Handler handler;

    public final AdContext adContext;

    public final BaseCreativeView overlay;

    public final FrameLayout container;

    public final LayoutCallback callback;

    public final GlobalContext globalContext;

    public final ViewabilityCalculator viewabilityTracker;

    /**
     * One view per element, created on the first layoutElements call that shows the element and
     * reused after that until setLayout clears the map.
     */
    public final HashMap<LayoutElement, View> viewsByElement = new HashMap<>();
    public CustomLayout layout;

    public int lastWidth;
    public int lastHeight;

    public Layouter(
            final FrameLayout container,
            final Context context,
            final AdContext adContext,
            final BaseCreativeView overlay,
            final LayoutCallback callback,
            final GlobalContext globalContext,
            final ViewabilityCalculator viewabilityTracker,
            final CustomLayout layout) {
        this.container = container;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.adContext = adContext;
        this.overlay = overlay;
        this.callback = callback;
        this.globalContext = globalContext;
        this.viewabilityTracker = viewabilityTracker;

        this.layout = layout;
    }


    /**
     * Meant to be called repeatedly with the playback position and container size; each call only
     * creates views that are missing and adjusts the rest, so repeated calls with the same inputs
     * change nothing.
     */
    public final void layoutElements(final int positionMs, final int width, final int height) {
        if (width == 0 || height == 0) {
            // overlayのサイズが決まっていないので、何もしない。
            return;
        }
        final CustomLayout l = layout;
        // Sorts the layout's own list in place, ascending by zIndex, so higher elements are added
        // or brought to front later and draw on top; the idx check below also relies on this
        // order.
        Collections.sort(l.elements, new ZIndexComparator());
        // Once one existing view is found out of place, it and every later existing view is
        // brought to front, which rebuilds the sorted order from that point up.
        boolean needBringToFront = false;
        int viewCount = 0;
        for (final LayoutElement element : l.elements) {
            // Child index the view should have if the container's children follow the sorted
            // order; skipped elements do not advance it.
            final int idx = viewCount;
            // additional info
            final int flags = element.flags;

            // 表示/非表示状態、viewabilityの計算、インプレッションの追加
            View view = viewsByElement.get(element);
            // The failing element's map entry is kept, so when its condition holds again the same
            // view object is reused, and the parent check at the end decides whether it must be
            // added again.
            if (element.constraint != null &&
                    !isConditionMet(positionMs, element.constraint)) {
                // 条件が満たされていないので表示しない。
                // 動画など途中で再生を開始するものも止まってるかも知れないので、
                // WebViewを捨てる。
                WebViewDestroyer.destroy(view);
                continue;
            }
            // Creation runs only when no cached view exists; the code that CodeConverter.convert
            // returns for the content type picks the kind of view.
            if (view == null) {
                // 未表示の場合、新たに表示を開始する。
                switch (CodeConverter.convert(element.content.type)) {
                    case 1: {
                        // 画像
                        final AdData imageData = element.content.image;
                        if (null != imageData) {
                            // The cast is safe because imageLoader.load returns an ImageView, as
                            // the strip code below also shows.
                            view = globalContext.imageLoader.load(context, imageData);
                            ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        break;
                    }
                    case 3: {
                        // HTML
                        final FormatConfig fc = element.content.format;
                        if (null != fc) {
                            final WebView webView = new WebView(context);
                            // This Layouter is passed as the LayoutListener for the WebView.
                            ViewUtils.setupWebView(
                                    webView, globalContext.webViewConfig, fc, this, adContext);
                            view = webView;
                            view.setVerticalScrollBarEnabled(false);
                            view.setHorizontalScrollBarEnabled(false);
                            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            view.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 0: {
                        // テキスト
                        final TextConfig tc = element.content.text;
                        if (null != tc) {
                            // Only the exact lowercase "<br>" is turned into a line break.
                            final String txt = tc.text.replace("<br>", "\n");
                            final int gravity;
                            // An unrecognised gravity throws here, and nothing in this method
                            // catches it, so layoutElements ends for that call; the sizing switch
                            // further down falls back to CENTER instead.
                            switch (CodeConverter.convert(tc.gravity)) {
                                case 0: {
                                    gravity = android.view.Gravity.CENTER;
                                    break;
                                }
                                case 1: {
                                    gravity = android.view.Gravity.START;
                                    break;
                                }
                                case 2: {
                                    gravity = android.view.Gravity.END;
                                    break;
                                }
                                default: {
                                    throw new RuntimeException("Unsupported gravity " +
                                            Gravity.describe(tc.gravity));
                                }
                            }
                            // The last argument is true exactly when no padding is configured;
                            // buildTextView uses it only to round the background corners.
                            final TextView textView =
                                    buildTextView(context, txt,
                                            tc.textColor,
                                            tc.backgroundColor,
                                            tc.bordered,
                                            tc.bold,
                                            gravity,
                                            (tc.padding == null));
                            view = textView;
                        }
                        break;
                    }
                    case 2: {
                        // 動画: overlayがすでにcontainerの子である場合のみ使う
                        if (overlay.getParent() == container) {
                            view = overlay;
                        }
                        break;
                    }
                    case 4: {
                        // スライドショー
                        final Slideshow s = element.content.slideshow;
                        if (null != s) {
                            // An empty slideshow gets no view and no cache entry, so it is checked
                            // again on each call.
                            if (s.images.size() == 0) {
                                break;
                            }
                            final FrameLayout imageContainer = new FrameLayout(context);
                            // The first image is shown synchronously here; later images come from
                            // the cycler's own reposts on the handler.
                            new ImageCycler(this, s, imageContainer).run();
                            view = imageContainer;
                        }
                        break;
                    }
                    case 7: {
                        // 横スクロールする画像の列
                        final ImageStrip is = element.content.imageStrip;
                        if (null != is) {
                            final HorizontalScrollView imageStrip = new HorizontalScrollView(context);
                            view = imageStrip;

                            if (is.backgroundColor != null) {
                                imageStrip.setBackgroundColor(
                                        WebViewDestroyer.parseColor(is.backgroundColor));
                            }
                            final LinearLayout iconsContainer = new LinearLayout(context);
                            iconsContainer.setOrientation(LinearLayout.HORIZONTAL);
                            imageStrip.addView(iconsContainer, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            ));
                            // The first image gets no left margin and each later one a 16 px left
                            // margin, so three images sit at gaps 0, 16, 16.
                            boolean first = true;
                            for (final AdData i : is.images) {
                                final ImageView image = globalContext.imageLoader.load(context, i);
                                // Height follows the strip and width wraps; FIT_CENTER with
                                // adjustViewBounds keeps each image's aspect ratio.
                                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                image.setAdjustViewBounds(true);
                                final int margin = 16;
                                final LinearLayout.LayoutParams lp =
                                        new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
                                if (first) {
                                    first = false;
                                }
                                else {
                                    lp.leftMargin = margin;
                                }
                                iconsContainer.addView(image, lp);
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (null != element.content.contentData) {
                            view = new ContentView(context, globalContext.imageLoader,
                                    element.content.contentData);
                        }
                        break;
                    }
                    case 6: {
                        if (null != element.content.customViewData) {
                            view = new CustomView(context, element.content.customViewData,
                                    globalContext.config.customViewConfig, adContext);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // view生成を試みたが生成されなかった場合は、表示できないので何もしない。
                if (view == null) {
                    // Elements without a view are not cached, so creation is tried again on the
                    // next call.
                    continue;
                }
                // 動画(type 3)のoverlay以外は、viewを登録してviewabilityの計測対象に加える
                if (element.content.type != 3) {
                    viewsByElement.put(element, view);
                    // Pruning and adding happen in one block under the tracker's lock, so other
                    // code holding that lock never sees the cache half rebuilt.
                    synchronized (viewabilityTracker.lock) {
                        final WeakRefList<View> views = viewabilityTracker.viewCache;
                        // 回収済みの参照を取り除きつつ、現在登録されているviewを集める
                        final HashSet<View> set = new HashSet<>();
                        final ArrayList<WeakReference<View>> list = new ArrayList<>();
                        final Iterator<WeakReference<View>> iterator = views.references.iterator();
                        while (iterator.hasNext()) {
                            final WeakReference<View> reference = iterator.next();
                            final View referent = reference.get();
                            if (referent != null) {
                                list.add(reference);
                                set.add(referent);
                            }
                        }
                        // Only references whose view is still alive are kept.
                        views.references = list;
                        // A view is tracked only once, and when requiredArea is 2 only if the
                        // element has non-zero flags; for example requiredArea 2 with flags 0 is
                        // never tracked.
                        if (!set.contains(view) && (viewabilityTracker.requiredArea != 2 || flags != 0)) {
                            viewabilityTracker.viewCache.add(view);
                        }
                    }
                }
            }
            // サイズの計算
            if (view == null) {
                continue;
            }
            // デザイン時のサイズに対する比率から、実際のサイズと位置を計算する。
            int viewWidth = (width * element.width) / l.baseWidth;
            final int viewHeight = (height * element.height) / l.baseHeight;
            final int leftMargin = (width * element.left) / l.baseWidth;
            final int topMargin = (height * element.top) / l.baseHeight;

            // テキスト
            if (element.content.type == 1) {
                final TextView textView = (TextView)view;
                final TextConfig tc = element.content.text;
                if (null == tc) {
                    continue;
                }
                // Float scaling: padding 10 with width 1080 and baseWidth 320 gives 33.75, applied
                // as 33 px on the left and right.
                final Float padding = tc.padding == null ?
                        null : ((float) tc.padding.intValue() * width / l.baseWidth);
                if (padding != null) {
                    textView.setPadding(padding.intValue(), 0, padding.intValue(), 0);
                    final int gravity;
                    switch (CodeConverter.convert(tc.gravity)) {
                        case 0: {
                            gravity = android.view.Gravity.CENTER;
                            break;
                        }
                        case 1: {
                            gravity = android.view.Gravity.START;
                            break;
                        }
                        case 2: {
                            gravity = android.view.Gravity.END;
                            break;
                        }
                        default: {
                            gravity = android.view.Gravity.CENTER;
                            break;
                        }
                    }
                    textView.setGravity(gravity | android.view.Gravity.CENTER_VERTICAL);
                    // With padding set, the width wraps the text plus padding instead of using the
                    // scaled width; the height stays scaled.
                    viewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // Text size scales like padding and is set in raw pixels: 12 with width 1080 and
                // baseWidth 320 gives 40.5 px.
                final Float textSizePt = tc.textSize == null ?
                        null : ((float) tc.textSize.intValue() * width / l.baseWidth);
                if (textSizePt != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePt);
                }
            }

            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;

            // すでにcontainerにあるviewは、必要な場合のみレイアウトを更新する
            if (element.content.type == 3 ||
                    view.getParent() == container) {
                // The existing params are assumed to be FrameLayout.LayoutParams. They are
                // replaced only when size or margins changed, which avoids a layout request on
                // every call.
                final FrameLayout.LayoutParams prev = (FrameLayout.LayoutParams)view.getLayoutParams();
                final boolean needSetLayout =
                        (lp.width != prev.width || lp.height != prev.height ||
                                lp.leftMargin != prev.leftMargin || lp.topMargin != prev.topMargin);
                if (needSetLayout) {
                    view.setLayoutParams(lp);
                }
                // Example: sorted views A, B, C with children [B, A, C]. A is at index 1, not 0,
                // so A goes to front giving [B, C, A]; B and C follow, giving [A, B, C].
                if (!needBringToFront && container.indexOfChild(view) != idx) {
                    needBringToFront = true;
                }
                if (needBringToFront) {
                    container.bringChildToFront(view);
                }
            } else {
                // A new view is appended last, which puts it above the views already placed.
                container.addView(view, lp);
            }
            ++viewCount;
        }
    }

    /**
     * Returns the ClickArea at (x, y) whose constraint passes, with the highest zIndex; on equal
     * zIndex the earlier area in the list wins, and null means no hit.
     */
    public final ClickArea findElementAt(final int positionMs,
            final List<ClickArea> elements,
                             final float x, final float y) {
        ClickArea ret = null;
        // containerのサイズを使って計算している。
        final double wr = (double) container.getWidth() / layout.baseWidth;
        final double hr = (double) container.getHeight() / layout.baseHeight;
        for (final ClickArea e : elements) {
            if (e.constraint != null &&
                    !isConditionMet(positionMs, e.constraint)) {
                // 条件を満たさない場合は無視する
                continue;
            }
            final double l = e.left * wr;
            final double r = (e.left + e.width) * wr;
            if (!(l <= x && x <= r)) {
                continue;
            }
            final double tt = e.top * hr;
            final double b = (e.top + e.height) * hr;
            if (!(tt <= y && y <= b)) {
                continue;
            }
            if (ret != null) {
                if (ret.zIndex < e.zIndex) {
                    ret = e;
                }
            } else {
                ret = e;
            }
        }
        return ret;
    }


    /**
     * Position and layout.clickAreas are read at tap time, so a later setLayout changes which
     * areas respond. Each action code 1 to 7 calls one callback method; code 7 opens only a
     * non-null url, and any other code or a miss does nothing.
     */
    public final void setupTouchListener() {
        // タッチイベントを受け取れるようにする。
        container.setClickable(true);
        final TouchListener.ClickHandler ch = (x, y) -> {
            final int positionMs = overlay.getCurrentPositionMs();
            final ClickArea e = findElementAt(positionMs, layout.clickAreas, x, y);
            if (e != null) {
                switch (CodeConverter.convert(e.action)) {
                    case 1:{
                        callback.finish();
                        return;
                    }
                    case 2:{
                        callback.replay();
                        break;
                    }
                    case 3:{
                        callback.pause();
                        return;
                    }
                    case 4:{
                        callback.play();
                        break;
                    }
                    case 5:{
                        callback.mute();
                        return;
                    }
                    case 6:{
                        callback.unmute();
                        return;
                    }
                    case 7:{
                        if (e.url != null) {
                            callback.openUrl(e.url);
                        }
                        break;
                    }
                    default: {
                        // no-op
                        break;
                    }
                }
            }
        };
        TouchListener tl = new TouchListener(context, ch, adContext);
        container.setOnTouchListener(tl);

        // 背景を透明にしておく
        container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * Every cached view is passed to WebViewDestroyer.destroy and the map is emptied, so the next
     * layoutElements call recreates views for the new layout; this method does not lay anything
     * out itself.
     */
    public final void setLayout(final CustomLayout l) {
        this.layout = l;
        // 表示中のviewをすべて取り除く
        for (final Map.Entry<LayoutElement, View> pair : viewsByElement.entrySet()) {
            WebViewDestroyer.destroy(pair.getValue());
        }
        viewsByElement.clear();
    }

    /**
     * The text color is used for both the text and the optional 1 px border; the background is a
     * GradientDrawable in the background color with 5 px corners only when addPadding is true.
     */
    private static TextView buildTextView(final Context context, final String text,
                                          final String textColorStr,
                                          final String bkgColorStr,
                                          final boolean border,
                                          final boolean bold,
                                          final int gravity,
                                          final boolean addPadding) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(WebViewDestroyer.parseColor(textColorStr));
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        final GradientDrawable d = new GradientDrawable();
        d.setColor(WebViewDestroyer.parseColor(bkgColorStr));
        if (addPadding) {
            d.setCornerRadius(5.f);
        }
        if (border) {
            d.setStroke(1, WebViewDestroyer.parseColor(textColorStr));
        }
        WebViewDestroyer.setBackground(textView, d);
        textView.setGravity(gravity);

        return textView;
    }

    /**
     * Receives tap actions from setupTouchListener and slideshow errors from ImageCycler.
     */
    public static interface LayoutCallback {
        void openUrl(String url);
        void pause();
        void finish();
        void play();
        void mute();
        void unmute();
        void reportError(AdErrorInfo error);
        void replay();
    }

    // 表示条件(再生状態・時間・準備状態・ミュート状態)を満たしているかを判定する
    public final boolean isConditionMet(final int clippedPos,
                                        final LayoutConstraint ec) {
        // Every group must pass, and an unrecognised code in any switch returns false. For time
        // type 3 with minMs 5000 and maxMs 10000, position 4999 fails, 5000 passes and 10000
        // fails; a null minMs fails types 3 and 4.
        if (ec.time != null) {
            switch (CodeConverter.convert(ec.time.type)) {
                case 0: {
                    break;
                }
                case 1: {
                    // 再生中のみ
                    if (!overlay.isPlaying()) {
                        return false;
                    }
                    break;
                }
                case 2: {
                    // 再生中でないときのみ
                    if (overlay.isPlaying()) {
                        return false;
                    }
                    break;
                }
                case 3: {
                    // 指定された時間の範囲内のみ
                    if (ec.time.minMs == null || clippedPos < ec.time.minMs) {
                        return false;
                    }
                    if (ec.time.maxMs != null && ec.time.maxMs <= clippedPos) {
                        return false;
                    }
                    break;
                }
                case 4: {
                    // 指定された時間以降で、再生中でないときのみ
                    if (ec.time.minMs == null || clippedPos < ec.time.minMs) {
                        return false;
                    }
                    if (overlay.isPlaying()) {
                        return false;
                    }
                    break;
                }
                default: {
                    return false;
                }
            }
        }
        // Code 0 ignores readiness, 1 requires the overlay to be ready and 2 requires it not to be
        // ready.
        switch (CodeConverter.convert(ec.ready)) {
            case 0: {
                break;
            }
            case 1: {
                if (!overlay.isReady()) {
                    return false;
                }
                break;
            }
            case 2: {
                if (overlay.isReady()) {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }
        // Same pattern as readiness: 0 ignores mute, 1 requires muted and 2 requires unmuted.
        switch (CodeConverter.convert(ec.muted)) {
            case 0: {
                break;
            }
            case 1: {
                if (!overlay.isMuted()) {
                    return false;
                }
                break;
            }
            case 2: {
                if (overlay.isMuted()) {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }
}
