// Stand-in for SimpleTarget of Spotlight 1.x (com.github.takusemba:spotlight), which no registry here serves: only the
// members this app calls. A circle at a point, with a title and a description shown beside it (below it when the
// point is in the upper half of the screen, above it otherwise).
package com.takusemba.spotlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpleTarget implements Target {

    private final PointF point;
    private final float radius;
    private final View view;

    private SimpleTarget(PointF point, float radius, View view) {
        this.point = point;
        this.radius = radius;
        this.view = view;
    }

    @Override
    public PointF getPoint() {
        return point;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public View getView() {
        return view;
    }

    public static class Builder {
        private final Activity context;
        private final PointF point = new PointF();
        private float radius = 100f;
        private CharSequence title;
        private CharSequence description;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder setPoint(float x, float y) {
            point.set(x, y);
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public SimpleTarget build() {
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            texts.setPadding(padding, 0, padding, 0);
            TextView titleView = new TextView(context);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(title);
            texts.addView(titleView);
            TextView descriptionView = new TextView(context);
            descriptionView.setTextColor(Color.WHITE);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            descriptionView.setText(description);
            texts.addView(descriptionView);

            TargetLayout layout = new TargetLayout(context, new PointF(point.x, point.y), radius);
            layout.addView(texts, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            return new SimpleTarget(new PointF(point.x, point.y), radius, layout);
        }
    }

    /**
     * Places its one child just below the circle, or just above it when the circle is in the lower half.
     */
    private static class TargetLayout extends FrameLayout {
        private final PointF point;
        private final float radius;

        TargetLayout(Context context, PointF point, float radius) {
            super(context);
            this.point = point;
            this.radius = radius;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (getChildCount() == 0) {
                return;
            }
            View child = getChildAt(0);
            float gap = radius / 4;
            if (point.y < getHeight() / 2f) {
                child.setY(point.y + radius + gap);
            } else {
                child.setY(point.y - radius - gap - child.getHeight());
            }
        }
    }
}
