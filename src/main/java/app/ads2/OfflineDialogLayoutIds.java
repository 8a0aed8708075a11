package app.ads2;

/**
 * Container class for ID values of layout resources of the offline ads dialog.
 */
public abstract class OfflineDialogLayoutIds {
  /**
   * Layout resource ID for the offline ads dialog.
   */
  public static final int offline_ads_dialog = 0x7f0c009b;
}
