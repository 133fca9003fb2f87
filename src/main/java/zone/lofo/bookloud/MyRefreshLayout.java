/*
 * A SwipeRefreshLayout with a timeout on refreshing. Turning refreshing on starts a MyUtility
 * timer task: if the spinner is still running when it fires, the task stops it and shows a
 * slow-network warning. Turning refreshing off cancels the timer.
 */
package zone.lofo.bookloud;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import cn.pedant.SweetAlert.SweetAlertDialog;

import zone.lofo.bookloud.myutils.MyUtility;

public class MyRefreshLayout extends SwipeRefreshLayout {

  /**
   * Kept so the warning dialog can be built with the Context the view was created with.
   */
  Context myContext;

  public MyRefreshLayout(Context context) {
    super(context);
    myContext = context;
  }

  public MyRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    myContext = context;
  }

  @Override public void setRefreshing(boolean refreshing) {
    super.setRefreshing(refreshing);

    if (refreshing) {
      // Stop refreshing and warn about a slow network if still refreshing when the timer fires
      final Runnable myR = new Runnable() {
        @Override public void run() {
          if (isRefreshing()) {
            // This call re-enters the override with false, which cancels the timer.
            setRefreshing(false);

            new SweetAlertDialog(myContext, SweetAlertDialog.WARNING_TYPE).setTitleText(
                getResources().getString(R.string.err_slow_network))
                .setContentText(getResources().getString(R.string.err_slow_network_msg))
                .show();
          }
        }
      };

      MyUtility.startTimer(myR);
    } else {
      MyUtility.cancelTimer();
    }
  } //setRefreshing
}
