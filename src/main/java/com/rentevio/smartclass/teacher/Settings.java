/*
 * Hosts the teacher settings as a dialog fragment over an otherwise empty activity and reports
 * whether the user asked for an update. Cancelling the dialog finishes the activity. Clicking the
 * check-update preference sets a static flag and finishes it as well. finish() turns that flag
 * into a RESULT_OK result with request_upgrade set to true, then clears the flag.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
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

public class Settings extends AppCompatActivity implements ISimpleDialogCancelListener {

    /**
     * Preference key of the update-check entry in pref_default.
     */
    private static final String KEY_CHECK_UPDATE = "check_update";

    /**
     * Static so the nested preference fragment can set it. It outlives the activity instance and
     * is cleared by the next finish() that reads it.
     */
    private static boolean UPGRADE_FLAG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The settings screen is a dialog fragment over this activity; after a recreation the
        // fragment manager restores the one already shown.
        if (savedInstanceState == null) {
            SettingsDialogFragment.createBuilder(this, getSupportFragmentManager()).show();
        }
    }

    @Override
    public void onCancelled(int dialogCode) {
        // Skips a second finish() when the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Without the flag no result is set, so the caller gets RESULT_CANCELED.
        if (UPGRADE_FLAG) {
            Intent data = new Intent();
            data.putExtra("request_upgrade", true);
            UPGRADE_FLAG = false;
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    /**
     * Preference list built from pref_default; its update-check entry ends the activity with an
     * upgrade request.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_default);

            Preference checkUpdate = findPreference(KEY_CHECK_UPDATE);
            if (checkUpdate != null) {
                checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UPGRADE_FLAG = true;
                        finish();
                        return true;
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Removes the list's default padding so rows reach the edges of their container.
            View ret = super.onCreateView(inflater, container, savedInstanceState);
            if (ret != null) {
                ListView lv = (ListView) ret.findViewById(android.R.id.list);
                lv.setPadding(0, 0, 0, 0);
            }
            return ret;
        }

        /**
         * Finishes the hosting activity, and does nothing once the fragment is detached.
         */
        private void finish() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public static class SettingsDialogFragment extends SimpleDialogFragment {

        /**
         * self() returns this subclass type, so chained builder calls keep it.
         */
        static class SettingsDialogBuilder
                extends SimpleDialogBuilder {

            SettingsDialogBuilder(Context context,
                                  FragmentManager fragmentManager,
                                  Class<? extends SimpleDialogFragment> clazz) {
                super(context, fragmentManager, clazz);
            }

            @Override
            protected SettingsDialogBuilder self() {
                return this;
            }
        }

        public static SettingsDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
            return new SettingsDialogBuilder(context, fragmentManager, SettingsDialogFragment.class);
        }


        @Override
        protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            builder = super.build(builder);
            View layout = getActivity().getLayoutInflater().inflate(R.layout.teacher_settings, null);
            builder.setView(layout);
            TextView title = layout.findViewById(R.id.title);
            title.setText(R.string.rentevio__settings);
            return builder;
        }
    }
}
