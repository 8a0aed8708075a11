package app.ads2;

/**
 * Container class for ID values of local image resources of ads (for AdMob and non-AdMob ads).
 */
public abstract class AdResourceIds {
  /**
   * Hard-coded drawable IDs must match the generated R values in the app's resource build.
   */
  public static final int admob_close_button_black_circle_white_cross = 0x7f080077;
  public static final int admob_close_button_white_circle_black_cross = 0x7f080078;
  public static final int admob_close_button_white_cross = 0x7f080079;

  public static final int offline_dialog_background = 0x7f08011f;

  public static final int offline_dialog_default_icon_42dp = 0x7f080120;
}
