/*
 * Dialog that hosts the settings layout, plus static getters for settings kept in Config's
 * preferences. Preference click handlers work through two static fields: UPGRADE_FLAG records a
 * request to check for updates until isRequestUpgrade reads and clears it, and dismissAction is
 * the code they run to close settings. onStop removes the layout's settings fragment from the host
 * activity.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.TextView;

import com.rentevio.ik.utils.ServerSearchDialog;

public class SettingsDialog extends AlertDialog {

    private static final String KEY_TABLET_MODE = "tablet_mode";

    private static final String KEY_CHECK_UPDATE = "check_update";

    /// 是否启用电子相册工具
    private static final String KEY_ENABLE_GALLERY = "enable_gallery";

    /// 是否保持屏幕显示内容的宽高比
    private static final String KEY_KEEP_DISPLAY_RATIO = "keep_display_ratio";

    static boolean UPGRADE_FLAG = false;

    /**
     * Reads and resets in one call, so each request is reported once: with the flag set it returns
     * true, and the next call returns false.
     */
    public static boolean isRequestUpgrade() {
        boolean requested = UPGRADE_FLAG;
        UPGRADE_FLAG = false;
        return requested;
    }

    /**
     * SettingsFragment runs this, when set, to close settings; it stays null until something
     * assigns it.
     */
    static Runnable dismissAction;

    public static void showServerFinder(Activity activity) {
        ServerSearchDialog dialog = new ServerSearchDialog(activity);
        dialog.show();
    }

    public static boolean autoUpgradeEnabled() {
        // Defaults to true when the preference has never been stored; the other getters below do
        // the same.
        return Config.getPreferences().getBoolean("auto_detection_upgrade", true);
    }

    public static boolean isTabletMode() {
        return Config.getPreferences().getBoolean(KEY_TABLET_MODE, true);
    }

    // 是否保持显示内容的宽高比
    public static boolean keepDisplayRatio() {
        return Config.getPreferences().getBoolean(KEY_KEEP_DISPLAY_RATIO, true);
    }

    public static boolean isGalleryEnabled() {
        return false;
    }

    SettingsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__dialog_settings);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.rentevio__settings);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The layout's SettingsFragment belongs to the activity: it goes with the dialog, or the
        // next dialog can't inflate the layout again (duplicate fragment id).
        Context context = getContext();
        // Unwraps layers of ContextWrapper until an Activity is found or the chain ends; if none
        // is found, nothing is removed.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            FragmentManager fm = ((Activity) context).getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.settingsFragment);
            // commitAllowingStateLoss still lets the removal go ahead after the activity has saved
            // its state, where commit would throw.
            if (fragment != null) fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

}
