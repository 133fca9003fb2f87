/*
 * Binds GroupMainActivity's fields to views in its layout and routes clicks on seven views to its
 * onButtonClicked(View), which receives the clicked view so it can tell them apart. The
 * constructor finds each view by id, casts it to the field's type and attaches a debounced click
 * listener where a click method is declared. unbind undoes this in order: it nulls the activity's
 * fields, detaches and drops each listened view, and finally clears target, so a second call
 * throws.
 */
package zone.lofo.bookloud.Group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import zone.lofo.bookloud.R;

public class GroupMainActivity_ViewBinding<T extends GroupMainActivity> implements Unbinder {
  /**
   * Stays set until unbind; null marks the bindings as already cleared.
   */
  protected T target;

  /**
   * Each of the seven private View fields keeps one clickable view, so unbind can remove its
   * listener later.
   */
  private View view2131689951;

  private View view2131689955;

  private View view2131689943;

  private View view2131689936;

  private View view2131689942;

  private View view2131689946;

  private View view2131689940;

  @UiThread
  public GroupMainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A required lookup fails with an error that includes the quoted description if the view is
    // absent or is not of the requested type.
    target.groupImage = Utils.findRequiredViewAsType(source, R.id.groupImage, "field 'groupImage'", CircleImageView.class);
    target.groupTitle = Utils.findRequiredViewAsType(source, R.id.groupTitle, "field 'groupTitle'", TextView.class);
    target.groupDescription = Utils.findRequiredViewAsType(source, R.id.groupDescription, "field 'groupDescription'", TextView.class);
    target.groupLocation = Utils.findRequiredViewAsType(source, R.id.groupLocation, "field 'groupLocation'", TextView.class);
    target.memberRecylerView = Utils.findRequiredViewAsType(source, R.id.memberRecylerView, "field 'memberRecylerView'", RecyclerView.class);
    target.bookRecylerView = Utils.findRequiredViewAsType(source, R.id.bookRecylerView, "field 'bookRecylerView'", RecyclerView.class);
    target.newsRecyclerView = Utils.findRequiredViewAsType(source, R.id.newsRecyclerView, "field 'newsRecyclerView'", RecyclerView.class);
    // This view is both stored in a field and given a click listener, so one lookup serves both
    // and its reference is kept for unbind.
    view = Utils.findRequiredView(source, R.id.buttonCreateNews, "field 'buttonCreateNews' and method 'onButtonClicked'");
    target.buttonCreateNews = Utils.castView(view, R.id.buttonCreateNews, "field 'buttonCreateNews'", Button.class);
    view2131689951 = view;
    // Butter Knife's debouncing listener ignores rapid repeat clicks, so one quick double tap does
    // not call the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every bound view calls the same onButtonClicked, which receives the clicked view.
        target.onButtonClicked(p0);
      }
    });
    target.eventRecyclerView = Utils.findRequiredViewAsType(source, R.id.eventRecyclerView, "field 'eventRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.buttonCreateEvent, "field 'buttonCreateEvent' and method 'onButtonClicked'");
    target.buttonCreateEvent = Utils.castView(view, R.id.buttonCreateEvent, "field 'buttonCreateEvent'", Button.class);
    view2131689955 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    target.headerGroupMembers = Utils.findRequiredViewAsType(source, R.id.headerGroupMembers, "field 'headerGroupMembers'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonReviewMembers, "field 'buttonReviewMembers' and method 'onButtonClicked'");
    target.buttonReviewMembers = Utils.castView(view, R.id.buttonReviewMembers, "field 'buttonReviewMembers'", Button.class);
    view2131689943 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.actionButton, "field 'actionButton' and method 'onButtonClicked'");
    target.actionButton = Utils.castView(view, R.id.actionButton, "field 'actionButton'", Button.class);
    view2131689936 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    // seeMoreMembers, seeMoreBooks and buttonMsg have no field in the activity. Only their click
    // listener is bound, and the reference is kept just so unbind can detach it.
    view = Utils.findRequiredView(source, R.id.seeMoreMembers, "method 'onButtonClicked'");
    view2131689942 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.seeMoreBooks, "method 'onButtonClicked'");
    view2131689946 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonMsg, "method 'onButtonClicked'");
    view2131689940 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Calling unbind twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields stops the activity from holding its views after unbinding.
    target.groupImage = null;
    target.groupTitle = null;
    target.groupDescription = null;
    target.groupLocation = null;
    target.memberRecylerView = null;
    target.bookRecylerView = null;
    target.newsRecyclerView = null;
    target.buttonCreateNews = null;
    target.eventRecyclerView = null;
    target.buttonCreateEvent = null;
    target.headerGroupMembers = null;
    target.buttonReviewMembers = null;
    target.actionButton = null;

    // Each listener is detached before its reference is dropped, so the view no longer calls back
    // into the activity.
    view2131689951.setOnClickListener(null);
    view2131689951 = null;
    view2131689955.setOnClickListener(null);
    view2131689955 = null;
    view2131689943.setOnClickListener(null);
    view2131689943 = null;
    view2131689936.setOnClickListener(null);
    view2131689936 = null;
    view2131689942.setOnClickListener(null);
    view2131689942 = null;
    view2131689946.setOnClickListener(null);
    view2131689946 = null;
    view2131689940.setOnClickListener(null);
    view2131689940 = null;

    // Cleared last, so any later unbind call hits the check above.
    this.target = null;
  }
}
