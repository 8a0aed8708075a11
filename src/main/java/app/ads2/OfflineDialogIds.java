/*
 * Holds three integer constants named for the parts of an offline ads dialog.
 */
package app.ads2;

public abstract class OfflineDialogIds {
  public static final int offline_dialog_advertiser_name = 0x7f090197;
  public static final int offline_dialog_image = 0x7f090198;
  public static final int offline_dialog_text = 0x7f090199;
}
