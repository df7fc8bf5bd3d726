/*
 * Routes a dialog click to one of two handlers chosen by the constructor used: the finding-details
 * variant forwards to a location-settings opener, the update-info variant to AboutActivity's
 * ignore-version handler, each given the stored context, the dialog and the button.
 */
package sk.jaltara.kims.pub;

import android.content.Context;
import android.content.DialogInterface;

import sk.jaltara.kims.data.UpdateInfo;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
  // 0: finding details dialog, 1: update info dialog
  public final int kind;
  public final Object target;
  public final Context context;

  public DialogClickDispatcher(FindingDetailsFragment$6 target, Context context) {
    super();
    this.kind = 0;
    this.target = target;
    this.context = context;
  }

  public DialogClickDispatcher(Context context, UpdateInfo target) {
    super();
    this.kind = 1;
    this.target = target;
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
      // target is held as Object, so each cast relies on kind matching the constructor that set
      // it.
      FindingDetailsFragment$6.openLocationSettings(((FindingDetailsFragment$6) target), context, dialog, which);
      break;
      default:
      AboutActivity.ignoreUpdateVersion(context, ((UpdateInfo) target), dialog, which);
      break;
    }
  }
}
