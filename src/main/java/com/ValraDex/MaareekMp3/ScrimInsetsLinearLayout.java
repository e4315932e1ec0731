/*
 * Linear layout that paints a drawable over the edge strips covered by system window insets.
 * readAttributes loads the insetForeground drawable and turns drawing off. fitSystemWindows stores
 * a copy of the insets, turns drawing on when a drawable exists and posts a redraw. draw paints
 * the drawable in four strips around the children. The drawable's callback is set to this view
 * while it is attached.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
//======================================================================================================================
    // Nested interfaces
    public interface OnInsetsCallback
    {
    }

//======================================================================================================================
    // Data fields
    private Drawable          scrimDrawable;
    /**
     * Stays null until fitSystemWindows supplies insets, and no scrim is drawn before then.
     */
    private Rect              insets;
    private OnInsetsCallback  insetsCallback;
    /**
     * One Rect is reused for the four strips, so drawing creates no garbage each frame.
     */
    private Rect              scrimBounds       = new Rect();

//======================================================================================================================
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 0 means there is no default style attribute.
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttrs)
    {
        super(context, attrs, defStyleAttrs);
        readAttributes(context, attrs, defStyleAttrs);
    }

//======================================================================================================================
    @Override
    public void draw(Canvas canvas)
    {
        // Children are drawn first so the scrim covers them.
        super.draw(canvas);

        final int width  = getWidth();
        final int height = getHeight();
        if ((insets != null) && (scrimDrawable != null))
        {  int sc = canvas.save();
            // Shifts by the scroll offset so the strips stay on the visible edges when the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            //Top
            scrimBounds.set(0, 0, width, insets.top);
            // The top strip covers the full width down to insets.top. With an 800x1280 view and
            // insets (0,48,0,96) it is (0,0,800,48).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            //Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            // The bottom strip in the same example is (0,1184,800,1280).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            //Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips are limited to the span between the top and bottom strips, so the
            // corners are painted once. The left strip (0,48,0,1184) is empty when the left inset
            // is 0.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            //Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas to its state before the translation.
            canvas.restoreToCount(sc);
        }
    }

//======================================================================================================================
    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Keeps a private copy, so changes the caller later makes to its Rect do not affect it.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a drawable was found in the attributes.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Without a call to super no padding is applied for the insets, and returning true marks
        // them as consumed.
        return true;
    }

//=============================================================================
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The callback lets a changing or animated drawable invalidate this view. It is removed on
        // detach so the drawable no longer refers to the detached view.
        if (scrimDrawable != null)
        {  scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (scrimDrawable != null)
        {  scrimDrawable.setCallback(null);
        }
    }

//======================================================================================================================
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttrs)
    {
        // Reads the styleable declared for ScrimInsetsFrameLayout, so this layout takes the same
        // insetForeground attribute in XML.
        final TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttrs, 0);
        if (attributes != null)
        {  scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attributes.recycle();
            // Drawing stays off until fitSystemWindows turns it on.
            setWillNotDraw(true); // No need to draw until we get insets.
        }
    }

//=============================================================================
    /**
     * Sets the insets callback.
     * @param callback The callback to set, or null to clear
     */
    public void setOnInsetsCallback(OnInsetsCallback callback)
    {
        insetsCallback = callback;
    }

//======================================================================================================================

}
