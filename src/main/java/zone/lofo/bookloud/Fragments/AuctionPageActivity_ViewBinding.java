/*
 * ButterKnife-style binder that takes an inflated view tree and assigns its child views into the
 * fields of an AuctionPageActivity. The constructor looks up each view by resource id, casts it to
 * its expected widget type, and attaches debounced click listeners that forward to the activity's
 * onViewClicked and onInfoIconClicked. The binder holds the target and the two clickable views as
 * state. unbind undoes all of this and may run only once, after the constructor.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import zone.lofo.bookloud.R;

public class AuctionPageActivity_ViewBinding<T extends AuctionPageActivity> implements Unbinder {
  /**
   * Set by the constructor and cleared at the end of unbind; a null value here is what makes a
   * second unbind call fail.
   */
  protected T target;

  /**
   * Kept only so unbind can detach the click listener; the activity also holds this view as
   * buttonMarkReturned.
   */
  private View buttonMarkReturnedView;

  /**
   * The info icon has no field on the activity, so this is the only reference through which unbind
   * can reach it.
   */
  private View infoIconView;

  @UiThread
  public AuctionPageActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for the two views that get click listeners, because those need the raw View before
    // any cast.
    View view;
    // Each lookup fails at once with an exception naming the quoted field if the id is absent from
    // source or the view has another type, so a layout change surfaces here rather than as a later
    // null pointer.
    target.title = Utils.findRequiredViewAsType(source, R.id.apTitle, "field 'title'", TextView.class);
    target.manager = Utils.findRequiredViewAsType(source, R.id.apManager, "field 'manager'", TextView.class);
    target.managerImage = Utils.findRequiredViewAsType(source, R.id.apManagerImage, "field 'managerImage'", ImageView.class);
    target.button_report = Utils.findRequiredViewAsType(source, R.id.button_report, "field 'button_report'", FloatingActionButton.class);
    target.button_share = Utils.findRequiredViewAsType(source, R.id.button_share, "field 'button_share'", FloatingActionButton.class);
    target.fabVisitor = Utils.findRequiredViewAsType(source, R.id.fabVisitor, "field 'fabVisitor'", FloatingActionsMenu.class);
    target.button_sms = Utils.findRequiredViewAsType(source, R.id.button_sms, "field 'button_sms'", FloatingActionButton.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.isbn = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'isbn'", TextView.class);
    target.publisher = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisher'", TextView.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", TextView.class);
    target.event = Utils.findRequiredViewAsType(source, R.id.event, "field 'event'", TextView.class);
    target.statusReading = Utils.findRequiredViewAsType(source, R.id.statusReading, "field 'statusReading'", TextView.class);
    target.statusBook = Utils.findRequiredViewAsType(source, R.id.statusBook, "field 'statusBook'", TextView.class);
    target.statusHighlight = Utils.findRequiredViewAsType(source, R.id.statusHighlight, "field 'statusHighlight'", TextView.class);
    target.publishedDate = Utils.findRequiredViewAsType(source, R.id.publishedDate, "field 'publishedDate'", TextView.class);
    target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", TextView.class);
    // The lookup is split into find and cast because the same view is both stored as a field and
    // wired for clicks; the description string names both uses so a failure message covers either.
    view = Utils.findRequiredView(source, R.id.buttonMarkReturned, "field 'buttonMarkReturned' and method 'onViewClicked'");
    target.buttonMarkReturned = Utils.castView(view, R.id.buttonMarkReturned, "field 'buttonMarkReturned'", TextView.class);
    buttonMarkReturnedView = view;
    // The debouncing listener drops clicks that arrive while an earlier debounced click is still
    // being handled, so a quick double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Calls through the final constructor parameter, not this.target, so the call does not
        // depend on the binder's field; unbind removes this listener, so it cannot fire after the
        // bindings are cleared.
        target.onViewClicked();
      }
    });
    target.bookQRCode = Utils.findRequiredViewAsType(source, R.id.bookQRCode, "field 'bookQRCode'", ImageView.class);
    target.qrcodeFirstlayout = Utils.findRequiredViewAsType(source, R.id.qrcode_firstlayout, "field 'qrcodeFirstlayout'", LinearLayout.class);
    target.qrcodeSecondlayout = Utils.findRequiredViewAsType(source, R.id.qrcode_secondlayout, "field 'qrcodeSecondlayout'", RelativeLayout.class);
    target.notePublic = Utils.findRequiredViewAsType(source, R.id.notePublic, "field 'notePublic'", TextView.class);
    target.notePrivate = Utils.findRequiredViewAsType(source, R.id.notePrivate, "field 'notePrivate'", TextView.class);
    target.notePrivateLayout = Utils.findRequiredViewAsType(source, R.id.notePrivate_layout, "field 'notePrivateLayout'", LinearLayout.class);
    target.imageViewPagerRelativeLayout = Utils.findRequiredViewAsType(source, R.id.imageViewPagerRelativeLayout, "field 'imageViewPagerRelativeLayout'", RelativeLayout.class);
    // Looked up without a type, so these two separator fields hold plain Views.
    target.qrcodeSeparateLine = Utils.findRequiredView(source, R.id.qrcode_separateLine, "field 'qrcodeSeparateLine'");
    target.privateNoteSeparateLine = Utils.findRequiredView(source, R.id.privateNoteSeparateLine, "field 'privateNoteSeparateLine'");
    target.numLikes = Utils.findRequiredViewAsType(source, R.id.numLikes, "field 'numLikes'", TextView.class);
    target.numDislikes = Utils.findRequiredViewAsType(source, R.id.numDislikes, "field 'numDislikes'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.apDescription, "field 'description'", ExpandableTextView.class);
    target.qrcodeInfo = Utils.findRequiredViewAsType(source, R.id.qrcodeInfo, "field 'qrcodeInfo'", TextView.class);
    target.instoreIcon = Utils.findRequiredViewAsType(source, R.id.instoreIcon, "field 'instoreIcon'", ImageView.class);
    // Required even though nothing stores it: a layout without infoIcon fails here.
    view = Utils.findRequiredView(source, R.id.infoIcon, "method 'onInfoIconClicked'");
    infoIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoIconClicked();
      }
    });
  }

  /**
   * May run once per binder; a second call throws because target is already null.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.manager = null;
    target.managerImage = null;
    target.button_report = null;
    target.button_share = null;
    target.fabVisitor = null;
    target.button_sms = null;
    target.scrollView = null;
    target.isbn = null;
    target.publisher = null;
    target.author = null;
    target.event = null;
    target.statusReading = null;
    target.statusBook = null;
    target.statusHighlight = null;
    target.publishedDate = null;
    target.location = null;
    target.buttonMarkReturned = null;
    target.bookQRCode = null;
    target.qrcodeFirstlayout = null;
    target.qrcodeSecondlayout = null;
    target.notePublic = null;
    target.notePrivate = null;
    target.notePrivateLayout = null;
    target.imageViewPagerRelativeLayout = null;
    target.qrcodeSeparateLine = null;
    target.privateNoteSeparateLine = null;
    target.numLikes = null;
    target.numDislikes = null;
    target.description = null;
    target.qrcodeInfo = null;
    target.instoreIcon = null;

    // Listeners are removed as well as the field references, because the anonymous listeners
    // capture the activity and would otherwise keep it reachable from the views.
    buttonMarkReturnedView.setOnClickListener(null);
    buttonMarkReturnedView = null;
    infoIconView.setOnClickListener(null);
    infoIconView = null;

    // Cleared last, so a failure partway through leaves the binder still marked as bound.
    this.target = null;
  }
}
