/*
 * A Handler that turns a failure message into an onException call on the owning activity. It
 * passes along any Throwable stored under the "exception" key of the message data.
 */
package com.solvoto.paid_retrieve_prod_2743.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

public class DefaultFailedCallback extends Handler {
  /**
   * This context must be an ExceptionHandlingFragmentActivity, or the cast in handleMessage throws
   * ClassCastException.
   */
  final Context context;

  public DefaultFailedCallback(Context context) {
    this.context = context;
  }

  @Override
  public void handleMessage(Message msg) {
    Throwable cause = null;
    // The cause stays null when the message data has no "exception" key. The reported text names
    // this handler's runtime class.
    if (msg.getData().containsKey("exception")) {
      cause = (Throwable) msg.getData().getSerializable("exception");
    }
    ((ExceptionHandlingFragmentActivity) context).onException(String.format("Failed to handle %s", getClass().getSimpleName()), cause);
  }
}
