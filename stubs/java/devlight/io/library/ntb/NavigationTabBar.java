// Stand-in for NavigationTabBar (devlight.navigationtabbar:navigationtabbar), which no registry here serves: only the
// members this app calls. A row of tabs (icon, title, badge), one per Model, bound to a support ViewPager: a tap on a
// tab selects its page, a page change selects its tab, and the pager's page changes are passed on to the listener.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends LinearLayout {

    public interface OnTabBarSelectedIndexListener {
        void onStartTabSelected(Model model, int index);

        void onEndTabSelected(Model model, int index);
    }

    public static class Model {
        private final Drawable icon;
        private final int color;
        private Drawable selectedIcon;
        private String title = "";
        private String badgeTitle = "";
        private boolean badgeShowing = false;
        private NavigationTabBar tabBar;

        Model(Builder builder) {
            icon = builder.icon;
            color = builder.color;
            selectedIcon = builder.selectedIcon;
            title = builder.title;
            badgeTitle = builder.badgeTitle;
        }

        public void showBadge() {
            badgeShowing = true;
            if (tabBar != null) {
                tabBar.showTabs();
            }
        }

        public void hideBadge() {
            badgeShowing = false;
            if (tabBar != null) {
                tabBar.showTabs();
            }
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private Drawable selectedIcon;
            private String title = "";
            private String badgeTitle = "";

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder selectedIcon(Drawable selectedIcon) {
                this.selectedIcon = selectedIcon;
                return this;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder badgeTitle(String badgeTitle) {
                this.badgeTitle = badgeTitle;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private final List<Model> models = new ArrayList<>();
    private final List<View> tabViews = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private OnTabBarSelectedIndexListener onTabBarSelectedIndexListener;
    private boolean isBadged = true;
    private int selectedIndex = -1;

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        for (Model model : this.models) {
            model.tabBar = null;
        }
        this.models.clear();
        this.models.addAll(models);
        for (Model model : this.models) {
            model.tabBar = this;
        }
        buildTabs();
    }

    public void setIsBadged(boolean isBadged) {
        this.isBadged = isBadged;
        showTabs();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pagerListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pagerListener);
        selectTab(index);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void setOnTabBarSelectedIndexListener(OnTabBarSelectedIndexListener onTabBarSelectedIndexListener) {
        this.onTabBarSelectedIndexListener = onTabBarSelectedIndexListener;
    }

    /**
     * Marks the tab at index as selected and moves the pager there; the listener hears the start and the end.
     */
    private void selectTab(int index) {
        if (index < 0 || index >= models.size() || index == selectedIndex) {
            return;
        }
        Model model = models.get(index);
        if (onTabBarSelectedIndexListener != null) {
            onTabBarSelectedIndexListener.onStartTabSelected(model, index);
        }
        selectedIndex = index;
        showTabs();
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
        // Here the end call comes straight after the start call, with the tab switched at once; in
        // the library, the tab change is animated, and onEndTabSelected is called when that
        // animation finishes.
        if (onTabBarSelectedIndexListener != null) {
            onTabBarSelectedIndexListener.onEndTabSelected(model, index);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void buildTabs() {
        removeAllViews();
        tabViews.clear();
        for (int i = 0; i < models.size(); i++) {
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());
            tab.setClickable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });

            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            ImageView iconView = new ImageView(getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            column.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView titleView = new TextView(getContext());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(true);
            column.addView(titleView, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tab.addView(column, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            TextView badgeView = new TextView(getContext());
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            badgeView.setTextColor(Color.WHITE);
            badgeView.setGravity(Gravity.CENTER);
            badgeView.setMinWidth(dp(8));
            badgeView.setMinHeight(dp(8));
            badgeView.setPadding(dp(2), 0, dp(2), 0);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(models.get(i).color);
            badgeBackground.setCornerRadius(dp(8));
            badgeView.setBackground(badgeBackground);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            badgeParams.setMargins(0, dp(2), dp(6), 0);
            tab.addView(badgeView, badgeParams);

            tab.setTag(new TabViews(iconView, titleView, badgeView));
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabViews.add(tab);
        }
        showTabs();
    }

    /**
     * Shows each tab's icon (the selected icon on the selected tab), its title and its badge.
     */
    private void showTabs() {
        for (int i = 0; i < tabViews.size() && i < models.size(); i++) {
            Model model = models.get(i);
            TabViews views = (TabViews) tabViews.get(i).getTag();
            boolean selected = i == selectedIndex;
            views.icon.setImageDrawable(selected && model.selectedIcon != null ? model.selectedIcon : model.icon);
            views.icon.setAlpha(selected ? 1f : 0.5f);
            views.title.setText(model.title);
            views.title.setTextColor(selected ? model.color : Color.GRAY);
            views.badge.setText(model.badgeTitle);
            views.badge.setVisibility(isBadged && model.badgeShowing ? VISIBLE : GONE);
        }
    }

    private static class TabViews {
        final ImageView icon;
        final TextView title;
        final TextView badge;

        TabViews(ImageView icon, TextView title, TextView badge) {
            this.icon = icon;
            this.title = title;
            this.badge = badge;
        }
    }
}
