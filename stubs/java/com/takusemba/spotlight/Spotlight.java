// Stand-in for Spotlight 1.x (com.github.takusemba:spotlight), which no registry here serves: only the members this
// app calls. Covers the activity's window with an overlay of the given colour that leaves each target's circle clear
// and shows the target's view; the targets come one after another, the next on a touch (when closed on touch), and
// the overlay goes away after the last.
package com.takusemba.spotlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Spotlight {

    private final Activity activity;
    private int overlayColor = 0xDD000000;
    private long duration = 1000L;
    private TimeInterpolator animation = new DecelerateInterpolator(2f);
    private final List<Target> targets = new ArrayList<>();
    private boolean closedOnTouchedOutside = true;

    private Spotlight(Activity activity) {
        this.activity = activity;
    }

    public static Spotlight with(Activity activity) {
        return new Spotlight(activity);
    }

    public Spotlight setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }

    public Spotlight setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Spotlight setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    @SafeVarargs
    public final <T extends Target> Spotlight setTargets(T... targets) {
        this.targets.clear();
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    public Spotlight setClosedOnTouchedOutside(boolean closedOnTouchedOutside) {
        this.closedOnTouchedOutside = closedOnTouchedOutside;
        return this;
    }

    public void start() {
        if (targets.isEmpty()) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        SpotlightView view = new SpotlightView(activity);
        decorView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).setInterpolator(animation).start();
        view.showTarget(0);
    }

    /**
     * The overlay: its colour everywhere but the current target's circle, and the target's view on top.
     */
    private class SpotlightView extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int index = -1;
        private float currentRadius = 0f;
        private ValueAnimator radiusAnimator;
        private boolean finishing = false;

        SpotlightView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            paint.setColor(overlayColor);
        }

        void showTarget(int newIndex) {
            if (index >= 0) {
                removeView(targets.get(index).getView());
            }
            index = newIndex;
            final Target target = targets.get(index);
            if (target.getView() != null) {
                addView(target.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            if (radiusAnimator != null) {
                radiusAnimator.cancel();
            }
            radiusAnimator = ValueAnimator.ofFloat(0f, target.getRadius());
            radiusAnimator.setDuration(duration);
            radiusAnimator.setInterpolator(animation);
            radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    currentRadius = (float) animator.getAnimatedValue();
                    invalidate();
                }
            });
            radiusAnimator.start();
        }

        private void next() {
            if (finishing) {
                return;
            }
            if (index + 1 < targets.size()) {
                showTarget(index + 1);
                return;
            }
            finishing = true;
            animate().alpha(0f).setDuration(duration).setInterpolator(animation)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (radiusAnimator != null) {
                                radiusAnimator.cancel();
                            }
                            ViewGroup parent = (ViewGroup) getParent();
                            if (parent != null) {
                                parent.removeView(SpotlightView.this);
                            }
                        }
                    }).start();
        }

        /**
         * In this stub, only a touch moves to the next target or ends the overlay, and only while
         * closedOnTouchedOutside is true. It has no closeCurrentTarget, closeSpotlight or state
         * listener as the library does, so with closedOnTouchedOutside false the overlay stays and
         * keeps taking every touch until other code removes its view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The overlay takes every touch, so nothing under it reacts while it is shown.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && closedOnTouchedOutside) {
                next();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (index >= 0) {
                Target target = targets.get(index);
                path.addCircle(target.getPoint().x, target.getPoint().y, currentRadius, Path.Direction.CCW);
            }
            canvas.drawPath(path, paint);
        }
    }
}
