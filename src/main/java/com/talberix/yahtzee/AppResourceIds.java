/*
 * Copies the app's resource ids from R into nested holder classes grouped by resource type, so
 * other code, such as the notification code, can read them through these names. Each field is a
 * public static int assigned once from the matching R field when its holder class is initialised.
 * The fields are not final, so a write from elsewhere would change the value every later reader
 * sees.
 */
package com.talberix.yahtzee;

/**
 * Resource ids of the app, mirrored from R.
 */
public final class AppResourceIds {
  /**
   * Private constructor: the class only groups the nested holders and is never instantiated.
   */
  private AppResourceIds() {
  }

  /**
   * Each nested holder mirrors one R resource type with the same field names, and its private
   * constructor keeps it static-only. Adding a field here needs the matching R entry, or the class
   * will not compile.
   */
  public static final class color {
    public static int ic_launcher_background = R.color.ic_launcher_background;
    public static int staticSplashScreenBackgroundColor = R.color.staticSplashScreenBackgroundColor;

    private color() {
    }
  }

  public static final class drawable {
    public static int background = R.drawable.background;
    public static int bg = R.drawable.bg;
    public static int ic_launche = R.drawable.ic_launche;
    public static int ic_launcher_round = R.drawable.ic_launcher_round;

    private drawable() {
    }
  }

  public static final class id {
    public static int adBottom = R.id.adBottom;
    public static int adTop = R.id.adTop;
    public static int fake = R.id.fake;
    public static int fake_loading = R.id.fake_loading;
    public static int frame_layout = R.id.frame_layout;
    public static int unitySurfaceView = R.id.unitySurfaceView;

    private id() {
    }
  }

  public static final class layout {
    public static int admob = R.layout.admob;
    public static int main = R.layout.main;

    private layout() {
    }
  }

  /**
   * MyReceiver reads app_push_icon as the notification small icon and, on Android O and later,
   * app_icon as the large icon.
   */
  public static final class mipmap {
    public static int app_banner = R.mipmap.app_banner;
    public static int app_icon = R.mipmap.app_icon;
    public static int app_push_icon = R.mipmap.app_push_icon;

    private mipmap() {
    }
  }

  public static final class string {
    public static int FreeformWindowOrientation_landscape = R.string.FreeformWindowOrientation_landscape;
    public static int FreeformWindowOrientation_portrait = R.string.FreeformWindowOrientation_portrait;
    public static int FreeformWindowSize_maximize = R.string.FreeformWindowSize_maximize;
    public static int FreeformWindowSize_phone = R.string.FreeformWindowSize_phone;
    public static int FreeformWindowSize_tablet = R.string.FreeformWindowSize_tablet;
    public static int app_name = R.string.app_name;
    public static int facebook_app_id = R.string.facebook_app_id;
    public static int filter_title_viewplatform = R.string.filter_title_viewplatform;
    public static int game_view_content_description = R.string.game_view_content_description;

    private string() {
    }
  }

  public static final class style {
    public static int BaseUnityTheme = R.style.BaseUnityTheme;
    public static int NotchTheme = R.style.NotchTheme;
    public static int UnityBaseTheme = R.style.UnityBaseTheme;
    public static int UnityTheme = R.style.UnityTheme;
    public static int UnityThemeSelector = R.style.UnityThemeSelector;
    public static int UnityThemeSelector_Translucent = R.style.UnityThemeSelector_Translucent;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = R.xml.network_security_config;

    private xml() {
    }
  }

}
