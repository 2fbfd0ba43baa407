/*
 * Draws a row of page dots or dashes at the bottom centre of given bounds, with one highlighted
 * for the current page. Callers set size, colours, type and flags, call setBounds, then call draw
 * on each frame with the page count, current page and a scroll fraction. When there are more pages
 * than fit, the row slides one slot per page: the first background item fades or shrinks out, a
 * new trailing one grows in, and the highlight moves from its slot into the next. One shared Paint
 * is reconfigured by every item drawn.
 */
package com.landatec.donttouchmyphone.views.pagerIndicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class PagerIndicator {

    /**
     * Only the width and height are used; the origin stays at zero.
     */
    private Rect bounds = new Rect();
    /**
     * Stroke width for lines, circle diameter and the row's height.
     */
    private float itemSize;
    private float itemLength;
    private float itemPadding;
    /**
     * The row scrolls only when more pages exist than this.
     */
    private int maxDisplayedItems = 3;
    private int type;
    private int edgeAnimationFlags;

    private int colorBackground;
    private int colorFocused;

    /**
     * Reused for every item, so each draw method sets its own colour and size first.
     */
    private Paint paint = new Paint();

    public static final int TYPE_LINE = 0;
    public static final int TYPE_CIRCLE = 1;

    public static final int FLAG_SIZE = 1;
    public static final int FLAG_ALPHA = 2;

    /**
     * Capped at maxDisplayedItems, so a larger count still gives the width of the visible row.
     */
    public int getWidth(int itemCount) {
        itemCount = Math.min(maxDisplayedItems, itemCount);
        if(itemCount == 0) return 0;
        // Padding only sits between items, so n items need n - 1 gaps. With 3 items, itemLength 20
        // and itemPadding 10 this gives 80.
        return (int) ((itemCount * itemLength) + ((itemCount - 1) * itemPadding));
    }

    public int getHeight(int itemCount) {
        return (int) itemSize;
    }

    public PagerIndicator() {
        // Round caps give the line type rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
    }

    public void setBounds(int width, int height) {
        bounds.set(0, 0, width, height);
    }

    public Rect getBounds() {
        return bounds;
    }

    public void draw(Canvas canvas, int count, int current, float scrollPos) {
        // The row only slides while the current page is in the middle stretch. With max 3 and
        // count 10, half is 1, so pages 1 to 7 scroll.
        boolean scrolling = maxDisplayedItems < count && current >= maxDisplayedItems / 2 && current < count - (maxDisplayedItems / 2) - 1;
        float scrollingOffset = scrolling ? (itemLength + itemPadding) * -scrollPos : 0;
        Rect bounds = getBounds();
        // Counts how many slots fit in the width, then caps it at max and count. With width 100,
        // length 20 and padding 10 this is 80 / 30 + 1 = 3.66, so 3.
        int displayedItems = Math.min((int) ((bounds.width() - itemLength) / (itemLength + itemPadding) + 1), Math.min(maxDisplayedItems, count));

        int w = getWidth(displayedItems);
        int h = getHeight(displayedItems);

        // Centres the row horizontally and places it against the bottom edge.
        int x = (bounds.width() - w) / 2;
        int y = bounds.height() - h;

        // Both passes move the canvas as they draw, so each is wrapped in save/restore and starts
        // from the same origin.
        int saved = canvas.save();
        canvas.translate(x + scrollingOffset, y);
        drawBackground(canvas, scrollPos, scrolling, displayedItems);
        canvas.restoreToCount(saved);

        saved = canvas.save();
        canvas.translate(x + scrollingOffset, y);
        drawActiveIndicator(canvas, scrollPos, getNormalizedActiveItem(count, current, maxDisplayedItems / 2));

        canvas.restoreToCount(saved);
    }

    private void drawBackground(Canvas canvas, float scrollPos, boolean scrolling, int displayedItems) {
        // The leading item is scaled by 1 - scrollPos so it fades or shrinks while the row slides
        // left.
        drawIndicator(canvas, scrolling ? 1f - scrollPos : 1);
        canvas.translate(itemLength + itemPadding, 0);
        for (int i = 1; i < displayedItems; i++) {
            drawIndicator(canvas, 1);
            canvas.translate(itemLength + itemPadding, 0);
        }

        // The extra trailing item grows in with scrollPos.
        if (scrolling && scrollPos > 0) {
            drawIndicator(canvas, scrollPos);
        }
    }

    /**
     * Maps a page index to its slot in the visible window. Before half it is the page itself, and
     * in the middle it stays fixed at half.
     */
    private int getNormalizedActiveItem(int count, int current, int half) {
        int normalizedPosition = current;
        if(current >= half) {
            if(count - half <= current) { //end scrolling
                // Near the end the active slot counts from the right edge. With maxDisplayedItems
                // 3, count 10 and current 9, this is 3 - 1 = 2, the last slot.
                normalizedPosition = maxDisplayedItems - (count - current);
            } else {
                // current scrolling
                normalizedPosition = half;
            }
        }
        return normalizedPosition;
    }

    private void drawActiveIndicator(Canvas canvas, float scrollPos, int currentNormalized) {
        canvas.translate((itemLength * currentNormalized) + (itemPadding * currentNormalized), 0);

        // The highlight in its own slot gets a radius of (1 - scrollPos) times half the item size.
        // When scrollPos is non-zero, the next slot gets |scrollPos| times that. With itemSize 8
        // and scrollPos 0.25, the radii are 3 and 1.
        drawActiveIndicator(canvas, scrollPos, 1f);

        if(scrollPos != 0) {
            canvas.translate(itemLength + itemPadding, 0);
            drawActiveIndicator(canvas, -scrollPos, scrollPos);
        }
    }

    protected void drawIndicator(Canvas canvas, float scrollPos) {
        // setColor also resets alpha, so an earlier fade does not carry into this item.
        paint.setColor(colorBackground);
        paint.setStrokeWidth(itemSize);

        if((edgeAnimationFlags & FLAG_ALPHA) == FLAG_ALPHA) {
            // Scales the colour's own alpha by the factor. For example, 255 × 0.5 gives 127.
            paint.setAlpha((int) (Color.alpha(colorBackground) * scrollPos));
        }

        if(type == TYPE_LINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(itemSize);

            // The background dash is inset by a further quarter of itemLength at each end, so it
            // is shorter than the active dash.
            canvas.drawLine(itemPadding / 2 + (itemLength / 4), itemSize / 2, itemLength - (itemLength / 4) - (itemPadding / 2), itemSize / 2, paint);
        } else if (type == TYPE_CIRCLE) {
            paint.setStyle(Paint.Style.FILL);

            // Halved because drawCircle takes a radius.
            float size = ((edgeAnimationFlags & FLAG_SIZE) == FLAG_SIZE ? scrollPos * itemSize : itemSize) / 2;
            canvas.drawCircle((itemPadding + itemLength) / 2, itemSize / 2, size, paint);
        }
    }

    protected void drawActiveIndicator(Canvas canvas, float scrollPos, float ratio) {
        paint.setColor(colorFocused);

        if(type == TYPE_LINE) {
            paint.setStrokeWidth(itemSize);

            if(scrollPos >= 0) {
                canvas.drawLine(itemPadding / 2, itemSize / 2, itemLength - (itemPadding / 2), itemSize / 2, paint);
            } else if(scrollPos < 0){
                canvas.drawLine(itemPadding / 2, itemSize / 2, itemLength - (itemPadding / 2), itemSize / 2, paint);
            }
        } else if (type == TYPE_CIRCLE) {
            paint.setStyle(Paint.Style.FILL);

            // A negative scrollPos marks the incoming slot, so it grows with |scrollPos| while the
            // outgoing one shrinks.
            float size = (scrollPos < 0 ? Math.abs(scrollPos) * itemSize : (1 - scrollPos) * itemSize) / 2;
            canvas.drawCircle((itemPadding + itemLength) / 2, itemSize / 2, size, paint);
        }
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public float getItemSize() {
        return itemSize;
    }

    public float getItemLength() {
        return itemLength;
    }

    public void setItemLength(float itemLength) {
        this.itemLength = itemLength;
    }

    public float getItemPadding() {
        return itemPadding;
    }

    public void setItemPadding(float itemPadding) {
        this.itemPadding = itemPadding;
    }

    public int getMaxDisplayedItems() {
        return maxDisplayedItems;
    }

    public void setMaxDisplayedItems(int maxDisplayedItems) {
        this.maxDisplayedItems = maxDisplayedItems;
    }

    public void setEdgeAnimationFlags(int edgeAnimationFlags) {
        this.edgeAnimationFlags = edgeAnimationFlags;
    }

    public int getEdgeAnimationFlags() {
        return edgeAnimationFlags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setColorBackground(int colorBackground) {
        this.colorBackground = colorBackground;
    }

    public void setColorFocused(int colorFocused) {
        this.colorFocused = colorFocused;
    }
}
