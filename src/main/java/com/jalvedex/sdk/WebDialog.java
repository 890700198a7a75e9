/*
 * Hosts a web controller inside a dialog built from the "webdialog" layout, with a close button.
 * The controller is set up completely before it opens its initial URL. On dismiss it is disposed
 * and the pool's free web views are released.
 */
package com.jalvedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

final public class WebDialog extends CustomDialog implements DialogInterface.OnClickListener  {

  private PapayaWebController controller;

  public WebDialog(Context context) {
    super(context);
    RelativeLayout webLayout = (RelativeLayout)ResourceLoader.layout(context, "webdialog");
    setView(webLayout);
    // This hook and onPrepareButtons run inside the constructor, so a subclass override runs
    // before that subclass's own fields are initialized.
    controller = onPrepareViewController(webLayout);
    controller.setDialog(this);
    if (context instanceof Activity) {
      controller.setActivityContext((Activity)context);
    }
    onPrepareButtons();
    // The initial URL is opened last, once the dialog link, the activity context and the buttons
    // are in place.
    controller.openInitUrlIfPossible();
  }

  @Override
  public void dismiss() {
    if (controller != null) {
      AndroidUtils.removeFromSuperView(controller.getMainView());
      controller.dispose();
    }
    // Clearing the field makes a second dismiss skip disposal.
    controller = null;
    super.dismiss();
    // Dismissing also closes the views waiting in the shared pool, not just this dialog's.
    WebViewPool.getInstance().freeWebViews();
  }

  public PapayaWebController getController() {
    return controller;
  }

  public void onClick(DialogInterface dialog, int which) {
  }

  /* protected */

  protected void onPrepareButtons() {
    setButton(DialogInterface.BUTTON_POSITIVE, 
              ResourceLoader.string("close"), this);
  }
  
  protected PapayaWebController onPrepareViewController(RelativeLayout webLayout) {
    return new PapayaWebController(webLayout, null, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

}
