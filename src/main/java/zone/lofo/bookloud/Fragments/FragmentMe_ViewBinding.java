/*
 * Connects a FragmentMe instance to the views of its inflated layout and later disconnects it. The
 * constructor looks up each required view in source by resource id and stores it in the matching
 * target field. For clickable views it also attaches a debouncing listener that forwards taps to
 * the target: most go to its shared onClick(View), and the settings button goes to
 * onViewClicked(). Every view that gets a listener is also kept in a private field of this class
 * so unbind can detach the listener later. unbind nulls the target's view fields and these private
 * references, and it may be called only once per binding.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import zone.lofo.bookloud.R;

/**
 * Bound to FragmentMe or a subclass, so the same binder serves any T whose view fields and click
 * handlers it can reach.
 */
public class FragmentMe_ViewBinding<T extends FragmentMe> implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value marks a binding that has already
   * been released, which unbind checks before touching anything.
   */
  protected T target;

  /**
   * Holds the edit button view only so unbind can remove its click listener; the typed reference
   * the fragment uses lives in target.editButton.
   */
  private View editButtonView;

  private View pointsView;

  private View profileLabelView;

  private View labelPointsView;

  private View rowMyBooksView;

  private View rowLendView;

  private View rowGiveView;

  private View rowBorrowView;

  private View rowReceiveView;

  private View buttonBorrowView;

  private View buttonReceiveView;

  /**
   * From this field down to settingsButtonView, the views have no matching field in the fragment.
   * Each private reference here is therefore the only one the binding keeps for detaching that
   * view's listener.
   */
  private View buttonGoodiesShopView;

  private View rowReferralView;

  private View rowQuotaView;

  private View rowVisitorsView;

  private View infoIconView;

  private View infoIconReferralView;

  private View infoIconFriendQuotaView;

  private View settingsButtonView;

  /**
   * Must run on the main thread. target is final because every anonymous listener below captures
   * this parameter, not this.target, so a listener keeps the fragment reachable until unbind
   * removes it. A missing id makes Butter Knife's Utils throw with the quoted description in its
   * message, so construction stops at the first missing view.
   */
  @UiThread
  public FragmentMe_ViewBinding(final T target, View source) {
    this.target = target;

    // Scratch holder reused for each clickable view through lookup, cast, storage and listener
    // setup.
    View view;
    // Views that only need a typed field are found and cast in one call, so a view of the wrong
    // class fails here rather than later in the fragment.
    target.myImage = Utils.findRequiredViewAsType(source, R.id.myImage, "field 'myImage'", CircleImageView.class);
    // Clickable views take two steps. The untyped lookup gives the View that gets the listener and
    // is saved for unbind, then castView checks and narrows it for the fragment's typed field.
    view = Utils.findRequiredView(source, R.id.editButton, "field 'editButton' and method 'onClick'");
    target.editButton = Utils.castView(view, R.id.editButton, "field 'editButton'", TextView.class);
    editButtonView = view;
    // The debouncing listener calls doClick instead of onClick. Butter Knife uses it to drop a
    // second tap that lands before the main thread has run the re-enable step queued by the first,
    // so a quick double tap yields one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Forwards the tapped view itself. The eighteen views routed to onClick share that one
        // handler, so the view passed in is what tells a tap on editButton from one on points or
        // rowLend.
        target.onClick(p0);
      }
    });
    target.topPanelLayout = Utils.findRequiredViewAsType(source, R.id.topPanelLayout, "field 'topPanelLayout'", RelativeLayout.class);
    target.accountID = Utils.findRequiredViewAsType(source, R.id.accountID, "field 'accountID'", TextView.class);
    target.displayName = Utils.findRequiredViewAsType(source, R.id.displayName, "field 'displayName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.points, "field 'points' and method 'onClick'");
    target.points = Utils.castView(view, R.id.points, "field 'points'", TextView.class);
    pointsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.myBooks = Utils.findRequiredViewAsType(source, R.id.myBooks, "field 'myBooks'", TextView.class);
    target.myLend = Utils.findRequiredViewAsType(source, R.id.myLend, "field 'myLend'", TextView.class);
    target.myGive = Utils.findRequiredViewAsType(source, R.id.myGive, "field 'myGive'", TextView.class);
    target.myBorrow = Utils.findRequiredViewAsType(source, R.id.myBorrow, "field 'myBorrow'", TextView.class);
    target.myReceive = Utils.findRequiredViewAsType(source, R.id.myReceive, "field 'myReceive'", TextView.class);
    target.toolbarMe = Utils.findRequiredViewAsType(source, R.id.toolbarMe, "field 'toolbarMe'", Toolbar.class);
    target.header1 = Utils.findRequiredViewAsType(source, R.id.header1, "field 'header1'", TextView.class);
    view = Utils.findRequiredView(source, R.id.profileLabel, "field 'profileLabel' and method 'onClick'");
    target.profileLabel = Utils.castView(view, R.id.profileLabel, "field 'profileLabel'", TextView.class);
    profileLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.headerLofo = Utils.findRequiredViewAsType(source, R.id.headerLofo, "field 'headerLofo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.labelPoints, "field 'labelPoints' and method 'onClick'");
    target.labelPoints = Utils.castView(view, R.id.labelPoints, "field 'labelPoints'", TextView.class);
    labelPointsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // rowPoints is bound without a listener; taps on the points value and its label reach the
    // target through their own listeners above.
    target.rowPoints = Utils.findRequiredViewAsType(source, R.id.rowPoints, "field 'rowPoints'", LinearLayout.class);
    target.labelMyBooks = Utils.findRequiredViewAsType(source, R.id.labelMyBooks, "field 'labelMyBooks'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rowMyBooks, "field 'rowMyBooks' and method 'onClick'");
    target.rowMyBooks = Utils.castView(view, R.id.rowMyBooks, "field 'rowMyBooks'", LinearLayout.class);
    rowMyBooksView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.labelLend = Utils.findRequiredViewAsType(source, R.id.labelLend, "field 'labelLend'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rowLend, "field 'rowLend' and method 'onClick'");
    target.rowLend = Utils.castView(view, R.id.rowLend, "field 'rowLend'", LinearLayout.class);
    rowLendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.labelGive = Utils.findRequiredViewAsType(source, R.id.labelGive, "field 'labelGive'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rowGive, "field 'rowGive' and method 'onClick'");
    target.rowGive = Utils.castView(view, R.id.rowGive, "field 'rowGive'", LinearLayout.class);
    rowGiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.labelBorrow = Utils.findRequiredViewAsType(source, R.id.labelBorrow, "field 'labelBorrow'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rowBorrow, "field 'rowBorrow' and method 'onClick'");
    target.rowBorrow = Utils.castView(view, R.id.rowBorrow, "field 'rowBorrow'", LinearLayout.class);
    rowBorrowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.labelReceive = Utils.findRequiredViewAsType(source, R.id.labelReceive, "field 'labelReceive'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rowReceive, "field 'rowReceive' and method 'onClick'");
    target.rowReceive = Utils.castView(view, R.id.rowReceive, "field 'rowReceive'", LinearLayout.class);
    rowReceiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.accountLabel = Utils.findRequiredViewAsType(source, R.id.accountLabel, "field 'accountLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonBorrow, "field 'buttonBorrow' and method 'onClick'");
    target.buttonBorrow = Utils.castView(view, R.id.buttonBorrow, "field 'buttonBorrow'", Button.class);
    buttonBorrowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonReceive, "field 'buttonReceive' and method 'onClick'");
    target.buttonReceive = Utils.castView(view, R.id.buttonReceive, "field 'buttonReceive'", Button.class);
    buttonReceiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.exportLayout = Utils.findRequiredViewAsType(source, R.id.exportLayout, "field 'exportLayout'", LinearLayout.class);
    target.scrollView3 = Utils.findRequiredViewAsType(source, R.id.scrollView3, "field 'scrollView3'", ScrollView.class);
    target.meRelativeLayout = Utils.findRequiredViewAsType(source, R.id.meRelativeLayout, "field 'meRelativeLayout'", RelativeLayout.class);
    target.backgroundImage = Utils.findRequiredViewAsType(source, R.id.backgroundImage, "field 'backgroundImage'", ImageView.class);
    target.locationLabel = Utils.findRequiredViewAsType(source, R.id.locationLabel, "field 'locationLabel'", TextView.class);
    target.myReferralCode = Utils.findRequiredViewAsType(source, R.id.myReferralCode, "field 'myReferralCode'", TextView.class);
    target.friendQuota = Utils.findRequiredViewAsType(source, R.id.friendQuota, "field 'friendQuota'", TextView.class);
    // The description names only the method because the fragment declares no field for this view.
    // It is bound purely for clicks, as is every view bound after it.
    view = Utils.findRequiredView(source, R.id.buttonGoodiesShop, "method 'onClick'");
    buttonGoodiesShopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rowReferral, "method 'onClick'");
    rowReferralView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rowQuota, "method 'onClick'");
    rowQuotaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rowVisitors, "method 'onClick'");
    rowVisitorsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.infoIcon, "method 'onClick'");
    infoIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.infoIconReferral, "method 'onClick'");
    infoIconReferralView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.infoIconFriendQuota, "method 'onClick'");
    infoIconFriendQuotaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The settings button is the one view here wired to onViewClicked, and that handler gets no
    // argument, so tapping it never reaches the shared onClick.
    view = Utils.findRequiredView(source, R.id.settingsButton, "method 'onViewClicked'");
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws, since the first call set this.target to null at its end. The check
    // comes first so nothing is cleared partway.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the typed fields stops the fragment from holding the old view hierarchy. Any later
    // use of them fails with a NullPointerException instead of touching stale views.
    target.myImage = null;
    target.editButton = null;
    target.topPanelLayout = null;
    target.accountID = null;
    target.displayName = null;
    target.points = null;
    target.myBooks = null;
    target.myLend = null;
    target.myGive = null;
    target.myBorrow = null;
    target.myReceive = null;
    target.toolbarMe = null;
    target.header1 = null;
    target.profileLabel = null;
    target.headerLofo = null;
    target.labelPoints = null;
    target.rowPoints = null;
    target.labelMyBooks = null;
    target.rowMyBooks = null;
    target.labelLend = null;
    target.rowLend = null;
    target.labelGive = null;
    target.rowGive = null;
    target.labelBorrow = null;
    target.rowBorrow = null;
    target.labelReceive = null;
    target.rowReceive = null;
    target.accountLabel = null;
    target.buttonBorrow = null;
    target.buttonReceive = null;
    target.exportLayout = null;
    target.scrollView3 = null;
    target.meRelativeLayout = null;
    target.backgroundImage = null;
    target.locationLabel = null;
    target.myReferralCode = null;
    target.friendQuota = null;

    // Each listener is removed before its reference is dropped. The listener captures target, and
    // would otherwise keep the fragment reachable for as long as the view itself is alive.
    editButtonView.setOnClickListener(null);
    editButtonView = null;
    pointsView.setOnClickListener(null);
    pointsView = null;
    profileLabelView.setOnClickListener(null);
    profileLabelView = null;
    labelPointsView.setOnClickListener(null);
    labelPointsView = null;
    rowMyBooksView.setOnClickListener(null);
    rowMyBooksView = null;
    rowLendView.setOnClickListener(null);
    rowLendView = null;
    rowGiveView.setOnClickListener(null);
    rowGiveView = null;
    rowBorrowView.setOnClickListener(null);
    rowBorrowView = null;
    rowReceiveView.setOnClickListener(null);
    rowReceiveView = null;
    buttonBorrowView.setOnClickListener(null);
    buttonBorrowView = null;
    buttonReceiveView.setOnClickListener(null);
    buttonReceiveView = null;
    buttonGoodiesShopView.setOnClickListener(null);
    buttonGoodiesShopView = null;
    rowReferralView.setOnClickListener(null);
    rowReferralView = null;
    rowQuotaView.setOnClickListener(null);
    rowQuotaView = null;
    rowVisitorsView.setOnClickListener(null);
    rowVisitorsView = null;
    infoIconView.setOnClickListener(null);
    infoIconView = null;
    infoIconReferralView.setOnClickListener(null);
    infoIconReferralView = null;
    infoIconFriendQuotaView.setOnClickListener(null);
    infoIconFriendQuotaView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;

    // Done last, so the null check above can detect a repeated unbind.
    this.target = null;
  }
}
