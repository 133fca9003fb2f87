/*
 * Connects a FragmentPlus instance to its form widgets, such as text inputs, segmented groups,
 * seek bars, checkboxes and a date picker, and later disconnects it. The constructor finds each
 * required view by id in source and casts it into the matching target field. It also attaches
 * debouncing click listeners to five buttons: category, search and barcode scan each call their
 * own no-argument handler, while OK and Cancel both call onViewClicked with the tapped view. Those
 * five views are kept in private fields so unbind can detach their listeners after clearing the
 * target's fields.
 */
package zone.lofo.bookloud.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import info.hoang8f.android.segmented.SegmentedGroup;

import zone.lofo.bookloud.R;

public class FragmentPlus_ViewBinding<T extends FragmentPlus> implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks a released binding.
   */
  protected T target;

  /**
   * Saved only so unbind can remove the category button's listener; the fragment's typed Button is
   * target.buttonCategory.
   */
  private View buttonCategoryView;

  /**
   * The search button, like the OK, Cancel and barcode scan buttons below, has no field in the
   * fragment, so this is its sole reference in the binding.
   */
  private View buttonSearchView;

  private View okButtonView;

  private View cancelButtonView;

  private View buttonScanBarcodeView;

  /**
   * Must run on the main thread, and target is final because the anonymous listeners capture it. A
   * missing id or a view of another class makes Utils throw with the quoted description in its
   * message, stopping construction at that view.
   */
  @UiThread
  public FragmentPlus_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The class passed here must match what the layout inflates for this id, or the cast check
    // throws during binding.
    target.isbn = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'isbn'", MaterialEditText.class);
    target.auctionTitle = Utils.findRequiredViewAsType(source, R.id.auctionTitle, "field 'auctionTitle'", MaterialEditText.class);
    target.auctionDescription = Utils.findRequiredViewAsType(source, R.id.auctionDescription, "field 'auctionDescription'", MaterialEditText.class);
    target.publisher = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisher'", MaterialEditText.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", MaterialEditText.class);
    // buttonCategory is both a typed field and a click source, so it takes the two-step lookup and
    // cast instead of findRequiredViewAsType.
    view = Utils.findRequiredView(source, R.id.buttonCategory, "field 'buttonCategory' and method 'onButtonCategoryClicked'");
    target.buttonCategory = Utils.castView(view, R.id.buttonCategory, "field 'buttonCategory'", Button.class);
    buttonCategoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The handler takes no view, so which button was tapped is fixed by this binding rather
        // than checked by the fragment.
        target.onButtonCategoryClicked();
      }
    });
    target.segmentedReading = Utils.findRequiredViewAsType(source, R.id.segmentedReading, "field 'segmentedReading'", SegmentedGroup.class);
    target.segmentedStatus = Utils.findRequiredViewAsType(source, R.id.segmentedStatus, "field 'segmentedStatus'", SegmentedGroup.class);
    target.segmentedHightlight = Utils.findRequiredViewAsType(source, R.id.segmentedHightlight, "field 'segmentedHightlight'", SegmentedGroup.class);
    target.segmentedBookType = Utils.findRequiredViewAsType(source, R.id.segmentedBookType, "field 'segmentedBookType'", SegmentedGroup.class);
    target.publishedDatePicker = Utils.findRequiredViewAsType(source, R.id.publishedDatePicker, "field 'publishedDatePicker'", DatePicker.class);
    target.checkboxPrivateListing = Utils.findRequiredViewAsType(source, R.id.checkboxPrivateListing, "field 'checkboxPrivateListing'", CheckBox.class);
    target.groupSpinner = Utils.findRequiredViewAsType(source, R.id.groupSpinner, "field 'groupSpinner'", Spinner.class);
    target.img1 = Utils.findRequiredViewAsType(source, R.id.img1, "field 'img1'", ImageView.class);
    target.img2 = Utils.findRequiredViewAsType(source, R.id.img2, "field 'img2'", ImageView.class);
    target.img3 = Utils.findRequiredViewAsType(source, R.id.img3, "field 'img3'", ImageView.class);
    target.img4 = Utils.findRequiredViewAsType(source, R.id.img4, "field 'img4'", ImageView.class);
    target.notePrivate = Utils.findRequiredViewAsType(source, R.id.notePrivate, "field 'notePrivate'", MaterialEditText.class);
    target.notePublic = Utils.findRequiredViewAsType(source, R.id.notePublic, "field 'notePublic'", MaterialEditText.class);
    target.labelSliderRental = Utils.findRequiredViewAsType(source, R.id.labelSliderRental, "field 'labelSliderRental'", TextView.class);
    target.checkBoxFriendsOnlyRental = Utils.findRequiredViewAsType(source, R.id.checkBoxFriendsOnlyRental, "field 'checkBoxFriendsOnlyRental'", CheckBox.class);
    target.layoutRental = Utils.findRequiredViewAsType(source, R.id.layoutRental, "field 'layoutRental'", LinearLayout.class);
    target.checkBoxFriendsOnlyForFree = Utils.findRequiredViewAsType(source, R.id.checkBoxFriendsOnlyForFree, "field 'checkBoxFriendsOnlyForFree'", CheckBox.class);
    target.labelSliderSale = Utils.findRequiredViewAsType(source, R.id.labelSliderSale, "field 'labelSliderSale'", TextView.class);
    target.seekBarRental = Utils.findRequiredViewAsType(source, R.id.seekBarRental, "field 'seekBarRental'", SeekBar.class);
    target.seekBarSale = Utils.findRequiredViewAsType(source, R.id.seekBarSale, "field 'seekBarSale'", SeekBar.class);
    target.inputSalePrice = Utils.findRequiredViewAsType(source, R.id.inputSalePrice, "field 'inputSalePrice'", EditText.class);
    target.layoutSale = Utils.findRequiredViewAsType(source, R.id.layoutSale, "field 'layoutSale'", LinearLayout.class);
    target.layoutGroup = Utils.findRequiredViewAsType(source, R.id.layoutGroup, "field 'layoutGroup'", LinearLayout.class);
    target.headerStatus = Utils.findRequiredViewAsType(source, R.id.headerStatus, "field 'headerStatus'", TextView.class);
    target.statusReading = Utils.findRequiredViewAsType(source, R.id.statusReading, "field 'statusReading'", TextView.class);
    target.statusBook = Utils.findRequiredViewAsType(source, R.id.statusBook, "field 'statusBook'", TextView.class);
    target.statusHighlight = Utils.findRequiredViewAsType(source, R.id.statusHighlight, "field 'statusHighlight'", TextView.class);
    target.headerNote = Utils.findRequiredViewAsType(source, R.id.headerNote, "field 'headerNote'", TextView.class);
    // Click-only view: the description names just the handler because the fragment has no field
    // for it.
    view = Utils.findRequiredView(source, R.id.buttonSearch, "method 'onButtonSearchClicked'");
    buttonSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonSearchClicked();
      }
    });
    // OK and Cancel share onViewClicked and both pass the tapped view, so the handler must tell
    // them apart from that argument. A tap on OK calls onViewClicked with the OK view, and one on
    // Cancel calls it with the cancel view.
    view = Utils.findRequiredView(source, R.id.okButton, "method 'onViewClicked'");
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelButton, "method 'onViewClicked'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonScanBarcode, "method 'onButtonScanBarcodeClicked'");
    buttonScanBarcodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonScanBarcodeClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fragment's widget fields drops its references to the old layout, so code
    // touching them afterwards fails with a NullPointerException.
    target.isbn = null;
    target.auctionTitle = null;
    target.auctionDescription = null;
    target.publisher = null;
    target.author = null;
    target.buttonCategory = null;
    target.segmentedReading = null;
    target.segmentedStatus = null;
    target.segmentedHightlight = null;
    target.segmentedBookType = null;
    target.publishedDatePicker = null;
    target.checkboxPrivateListing = null;
    target.groupSpinner = null;
    target.img1 = null;
    target.img2 = null;
    target.img3 = null;
    target.img4 = null;
    target.notePrivate = null;
    target.notePublic = null;
    target.labelSliderRental = null;
    target.checkBoxFriendsOnlyRental = null;
    target.layoutRental = null;
    target.checkBoxFriendsOnlyForFree = null;
    target.labelSliderSale = null;
    target.seekBarRental = null;
    target.seekBarSale = null;
    target.inputSalePrice = null;
    target.layoutSale = null;
    target.layoutGroup = null;
    target.headerStatus = null;
    target.statusReading = null;
    target.statusBook = null;
    target.statusHighlight = null;
    target.headerNote = null;

    // Listeners are removed before the references are dropped, since each captures target and
    // would keep the fragment reachable through the view.
    buttonCategoryView.setOnClickListener(null);
    buttonCategoryView = null;
    buttonSearchView.setOnClickListener(null);
    buttonSearchView = null;
    okButtonView.setOnClickListener(null);
    okButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    buttonScanBarcodeView.setOnClickListener(null);
    buttonScanBarcodeView = null;

    // Cleared last so the earlier null check catches a repeated unbind.
    this.target = null;
  }
}
