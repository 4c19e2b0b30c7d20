package com.dalvivik.workplace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports the soft keyboard coming and going. The window is resized for the
 * keyboard, so a measure that is shorter than the current height means the keyboard was shown and
 * a taller one means it was hidden. The listener hears each change once.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    private boolean mIsKeyboardShown = false;
    private SoftKeyboardVisibilityChangeListener mListener;

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();

        // Height 0 is the first layout, not a keyboard change.
        if (actualHeight > 0 && mListener != null) {
            if (actualHeight > proposedHeight && !mIsKeyboardShown) {
                mIsKeyboardShown = true;
                mListener.onSoftKeyboardShow();
            } else if (actualHeight < proposedHeight && mIsKeyboardShown) {
                mIsKeyboardShown = false;
                mListener.onSoftKeyboardHide();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
