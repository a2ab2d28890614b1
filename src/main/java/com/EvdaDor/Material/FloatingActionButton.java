// PLACEHOLDER so the tree compiles until the real class lands from its own branch: replace this file whole.
package com.EvdaDor.Material;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class FloatingActionButton extends View {
    private boolean hidden;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public void hideFloatingActionButton() {
        hidden = true;
    }

    public void showFloatingActionButton() {
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            return this;
        }

        public Builder withButtonColor(int color) {
            return this;
        }

        public Builder withGravity(int gravity) {
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            return this;
        }

        public FloatingActionButton create() {
            return new FloatingActionButton(activity);
        }
    }
}
