/*
 * Connects a WantedAuctionPageActivity to its inflated layout. The constructor finds each required
 * view by id, casts it to the field's type and stores it on the target, then attaches click
 * listeners that call the share and info handlers. unbind undoes this by nulling every view field,
 * detaching both listeners and clearing target. It can run only once, because a second call finds
 * target null and throws.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import zone.lofo.bookloud.R;

/**
 * Bounding T by the activity type lets subclasses of the activity reuse the same bindings.
 */
public class WantedAuctionPageActivity_ViewBinding<T extends WantedAuctionPageActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the listener it attached.
   */
  private View viewFacebookshareButton;

  private View viewInfoIcon;

  @UiThread
  public WantedAuctionPageActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has a different type, and
    // the quoted field name appears in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.apTitle, "field 'title'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.isbn = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'isbn'", TextView.class);
    target.publisher = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisher'", TextView.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", TextView.class);
    target.publishedDate = Utils.findRequiredViewAsType(source, R.id.publishedDate, "field 'publishedDate'", TextView.class);
    target.notePrivate = Utils.findRequiredViewAsType(source, R.id.notePrivate, "field 'notePrivate'", TextView.class);
    target.notePrivateLayout = Utils.findRequiredViewAsType(source, R.id.notePrivate_layout, "field 'notePrivateLayout'", LinearLayout.class);
    target.imageViewPagerRelativeLayout = Utils.findRequiredViewAsType(source, R.id.imageViewPagerRelativeLayout, "field 'imageViewPagerRelativeLayout'", RelativeLayout.class);
    target.numLikes = Utils.findRequiredViewAsType(source, R.id.numLikes, "field 'numLikes'", TextView.class);
    target.numDislikes = Utils.findRequiredViewAsType(source, R.id.numDislikes, "field 'numDislikes'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.apDescription, "field 'description'", ExpandableTextView.class);
    view = Utils.findRequiredView(source, R.id.facebookshareButton, "method 'onFacebookShareClicked'");
    viewFacebookshareButton = view;
    // DebouncingOnClickListener ignores clicks that arrive while an earlier one is still being
    // handled, so a quick double tap opens only one share dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookShareClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.infoIcon, "method 'onInfoIconClicked'");
    viewInfoIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoIconClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A repeated unbind call fails here, since the first call sets target to null as its last
    // step.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.scrollView = null;
    target.isbn = null;
    target.publisher = null;
    target.author = null;
    target.publishedDate = null;
    target.notePrivate = null;
    target.notePrivateLayout = null;
    target.imageViewPagerRelativeLayout = null;
    target.numLikes = null;
    target.numDislikes = null;
    target.description = null;

    // Removing the listeners keeps the views from holding a reference to the activity through the
    // anonymous listener classes.
    viewFacebookshareButton.setOnClickListener(null);
    viewFacebookshareButton = null;
    viewInfoIcon.setOnClickListener(null);
    viewInfoIcon = null;

    // Clearing target last marks this binding as released.
    this.target = null;
  }
}
