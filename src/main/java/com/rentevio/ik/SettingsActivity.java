/*
 * Hosts a settings dialog and tells its caller whether an upgrade check was requested; static
 * helpers read preference flags. onCreate shows SettingsDialogFragment, which inflates a custom
 * layout, and cancelling that dialog finishes the activity. SettingsFragment loads the admin or
 * library preference XML depending on Config. Its check-update and connection clicks finish the
 * host activity, and disconnect does too when a remote control exists. The check-update click sets
 * a static flag, which finish turns into a RESULT_OK extra that callers read with
 * isRequestUpgrade.
 */
package com.rentevio.ik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

public class SettingsActivity extends AppCompatActivity implements ISimpleDialogCancelListener {

    /**
     * Static, so the fragment and the activity share it; the check-update click sets it and finish
     * clears it once reported.
     */
    private static boolean UPGRADE_FLAG;

    private static final String KEY_CHECK_UPDATE = "check_update";
    private static final String KEY_ENABLE_GALLERY = "enable_gallery";
    private static final String KEY_TABLET_MODE = "tablet_mode";
    private static final String KEY_KEEP_DISPLAY_RATIO = "keep_display_ratio";

    /**
     * finish writes this extra key and isRequestUpgrade reads it, so both sides must keep using
     * this constant.
     */
    private static final String RESULT_NEED_UPGRADE = "request_upgrade";

    /**
     * Returns false for a null result intent or one without the extra.
     */
    public static boolean isRequestUpgrade(@Nullable Intent data) {
        if (data != null) {
            return data.getBooleanExtra(RESULT_NEED_UPGRADE, false);
        }
        return false;
    }

    /**
     * Reads a key that is not among the KEY_ constants; it is true until something stores false.
     */
    public static boolean autoUpgradeEnabled() {
        SharedPreferences config = Config.getPreferences();
        return config.getBoolean("auto_detection_upgrade", true);
    }

    /**
     * Defaults to true when the preference was never stored.
     */
    public static boolean isTabletMode() {
        SharedPreferences config = Config.getPreferences();
        return config.getBoolean(KEY_TABLET_MODE, true);
    }

    /**
     * Defaults to true when the preference was never stored.
     */
    public static boolean keepDisplayRatio() {
        SharedPreferences config = Config.getPreferences();
        return config.getBoolean(KEY_KEEP_DISPLAY_RATIO, true);
    }

    public static boolean isGalleryEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the dialog its fragment manager restores.
        if (savedInstanceState == null) {
            // A recreated activity skips this, so it never shows a second dialog on top of the
            // restored one.
            SettingsDialogFragment.createBuilder(this, getSupportFragmentManager()).show();
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        // Skips a second finish when the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // A result is set only when an upgrade was requested; otherwise the caller gets the
        // default result. Clearing the static flag keeps the next settings session from reporting
        // a stale request.
        if (UPGRADE_FLAG) {
            Intent data = new Intent();
            data.putExtra(RESULT_NEED_UPGRADE, true);
            UPGRADE_FLAG = false;
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    public static class SettingsDialogFragment extends SimpleDialogFragment {
        /**
         * The builder is given this subclass, so the dialog library instantiates
         * SettingsDialogFragment and calls its build.
         */
        public static SettingsDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
            return new SettingsDialogBuilder(context, fragmentManager, SettingsDialogFragment.class);
        }

        @Override
        protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            // Keeps whatever the parent build sets, then adds the inflated settings layout as the
            // dialog's view.
            BaseDialogFragment.Builder dialogBuilder = super.build(builder);
            View view = getActivity().getLayoutInflater().inflate(R.layout.rentevio__dialog_settings, null);
            dialogBuilder.setView(view);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.rentevio__settings);
            return dialogBuilder;
        }

        public static class SettingsDialogBuilder extends SimpleDialogBuilder {
            SettingsDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
                super(context, fragmentManager, clazz);
            }

            @Override
            protected SettingsDialogBuilder self() {
                return this;
            }
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements OnClientStateListener {

        private Preference connection;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The two XML files may define different keys; findPreference returns null for absent
            // ones, hence the null checks below.
            if (Config.isAdmin()) {
                addPreferencesFromResource(R.xml.rentevio__pref_admin);
            } else {
                addPreferencesFromResource(R.xml.rentevio__pref_library);
            }
            Preference disconnect = findPreference("disconnect");
            if (disconnect != null) {
                disconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        IRemoteControl remoteControl = Config.getRemoteControl();
                        if (remoteControl != null) {
                            // The activity closes only when there was a remote control to
                            // disconnect; otherwise the click is consumed and settings stay open.
                            remoteControl.disconnect();
                            finish();
                        }
                        return true;
                    }
                });
            }
            Preference checkUpdate = findPreference(KEY_CHECK_UPDATE);
            if (checkUpdate != null) {
                checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Set before finish, because finish reads the flag to build the result.
                        UPGRADE_FLAG = true;
                        finish();
                        return true;
                    }
                });
            }
            // Kept in a field so updateViews can retitle it when the client state changes.
            connection = findPreference("connection");
            if (connection != null) {
                connection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Context context = preference.getContext();
                        Intent intent = new Intent(context, FindServerActivity.class);
                        context.startActivity(intent);
                        finish();   // 打开查找服务器页面之后，关闭设置。
                        return true;
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                ListView listView = (ListView) view.findViewById(android.R.id.list);
                // Clears the list's default padding inside the dialog layout.
                listView.setPadding(0, 0, 0, 0);
            }
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // Each resume makes this fragment the client-state listener, so online and offline
                // callbacks refresh the connection title.
                remoteControl.setOnClientStateListener(this);
            }
        }

        @Override
        public void online(IRemoteControl remoteControl) {
            updateViews();
        }

        @Override
        public void offline(IRemoteControl remoteControl) {
            updateViews();
        }

        private void updateViews() {
            if (connection != null) {
                IRemoteControl remoteControl = Config.getRemoteControl();
                // The title shows the server name only while online; a missing or offline remote
                // control shows the connect string.
                if (remoteControl != null && remoteControl.isOnline()) {
                    connection.setTitle(remoteControl.getServerName());
                } else {
                    connection.setTitle(R.string.rentevio__connect);
                }
            }
        }

        /**
         * getActivity is null once the fragment is detached, and then the call is skipped.
         */
        private void finish() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
