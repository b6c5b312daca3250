package com.samsung.android.swsportplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * extend of class to watch and limit the size of large fonts to specific percentage.
 */
public class MaxLargeSizeTextView extends AppCompatTextView {

    /**
     * Caps the effective font scale at 1.2. getTextSize() is in px and already includes fontScale,
     * so dividing by it and multiplying by min(scale, 1.2) re-scales. At density 1, 14sp at scale
     * 1.5 gives 21 px, then 21 / 1.5 × 1.2 = 16.8 px.
     */
    private final static float  MAX_LARGE_FONT_SCALE = 1.20f;

    public MaxLargeSizeTextView(Context context) {
        super(context);
        initTextSize(context);
    }

    public MaxLargeSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextSize(context);
    }

    public MaxLargeSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextSize(context);
    }

    private void initTextSize(Context context) {
        float multiplier = context.getResources().getConfiguration().fontScale;
        // Calls super.setTextSize so the override below does not recurse.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getTextSize() / multiplier) * ((multiplier > MAX_LARGE_FONT_SCALE) ? MAX_LARGE_FONT_SCALE : multiplier));
    }

    /**
     * Every sp size change is re-capped after the superclass applies it; other units hold no font scale.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (unit == TypedValue.COMPLEX_UNIT_SP) {
            initTextSize(getContext());
        }
    }
}
