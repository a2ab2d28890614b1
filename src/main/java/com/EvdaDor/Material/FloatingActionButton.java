package com.EvdaDor.Material;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A round button of one colour with a drawable in its centre, laid over the activity's content.
 * It slides down out of sight when hidden and back up when shown.
 */
public class FloatingActionButton extends View {

    private static final int SIZE_DP = 56;
    private static final long ANIMATION_TIME = 200;

    private Drawable drawable;
    private boolean hidden = false;

    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
    }

    void setButtonColor(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        // The oval background also gives the elevation shadow its outline.
        setBackground(circle);
    }

    void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth() / 2;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight() / 2;
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            drawable.setBounds(left, top, left + w, top + h);
            drawable.draw(canvas);
        }
    }

    /** Slides the button below the bottom edge of the screen. */
    public void hideFloatingActionButton() {
        if (!hidden) {
            hidden = true;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            animate().translationY(params.height + params.bottomMargin)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(ANIMATION_TIME);
        }
    }

    /** Slides the button back to its place. */
    public void showFloatingActionButton() {
        if (hidden) {
            hidden = false;
            animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(ANIMATION_TIME);
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public static class Builder {
        private final Activity activity;
        private final float density;
        private Drawable drawable;
        private int buttonColor = Color.WHITE;
        private int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        private int[] margins = {0, 0, 0, 0};

        public Builder(Activity activity) {
            this.activity = activity;
            density = activity.getResources().getDisplayMetrics().density;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            buttonColor = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Margins in dp. */
        public Builder withMargins(int left, int top, int right, int bottom) {
            margins = new int[]{left, top, right, bottom};
            return this;
        }

        /** Makes the button and adds it on top of the activity's content. */
        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.setButtonColor(buttonColor);
            button.setDrawable(drawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                button.setElevation(px(6));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(SIZE_DP), px(SIZE_DP), gravity);
            params.setMargins(px(margins[0]), px(margins[1]), px(margins[2]), px(margins[3]));
            ((FrameLayout) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }

        private int px(int dp) {
            return (int) (dp * density + 0.5f);
        }
    }
}
