/*
 * Dispatches a dialog button click for LauncherActivity by the kind given at construction: 0 opens
 * location settings, and any other value exits from the location dialog.
 */
package sk.jaltara.kims.pub;

import android.content.DialogInterface;

public final class LauncherClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final LauncherActivity activity;

  public LauncherClickListener(LauncherActivity activity, int kind) {
    super();
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
      LauncherActivity.openLocationSettingsFromDialog(activity, dialog, which);
      break;
      default:
      LauncherActivity.exitFromLocationDialog(activity, dialog, which);
      break;
    }
  }
}
