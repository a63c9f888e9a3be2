/*
 * Preference screen shown inside the settings dialog, loading the admin or library preference XML
 * depending on Config.isAdmin. The disconnect, update-check and connection handlers act through
 * Config's remote control or SettingsDialog's static fields, and each closes settings through
 * dismiss, which runs SettingsDialog.dismissAction. The connection entry's title is refreshed on
 * every resume, so it shows the current server or the connect label.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.orhanobut.logger.Logger;

public class SettingsFragment extends PreferenceFragment {

    private Preference connectionPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.isAdmin()) {
            addPreferencesFromResource(R.xml.rentevio__pref_admin);
        } else {
            addPreferencesFromResource(R.xml.rentevio__pref_library);
        }
        // Each XML may lack some keys, so every lookup is null-checked and the handler is only
        // attached to keys that exist.
        Preference disconnect = findPreference("disconnect");
        if (disconnect != null) {
            disconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    IRemoteControl remoteControl = Config.getRemoteControl();
                    if (remoteControl != null) {
                        remoteControl.disconnect();
                        Logger.i("用户在设置中点击断开连接");
                        // Settings only close when there was a remote control to disconnect; the
                        // click counts as handled either way.
                        dismiss(false);
                    }
                    return true;
                }
            });
        }
        Preference checkUpdate = findPreference("check_update");
        if (checkUpdate != null) {
            checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only records the request and closes settings; the flag is read later through
                    // SettingsDialog.isRequestUpgrade.
                    SettingsDialog.UPGRADE_FLAG = true;
                    dismiss(false);
                    return true;
                }
            });
        }
        connectionPreference = findPreference("connection");
        if (connectionPreference != null) {
            connectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showServerFinder(preference.getContext());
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
            // Removes the list's default padding so the preferences fill the dialog's width.
            listView.setPadding(0, 0, 0, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    private void updateViews() {
        if (connectionPreference != null) {
            IRemoteControl connection = Config.getRemoteControl();
            // Shows the server name only while online, otherwise the connect label.
            if (connection != null && connection.isOnline()) {
                connectionPreference.setTitle(connection.getServerName());
            } else {
                connectionPreference.setTitle(R.string.rentevio__connect);
            }
        }
    }

    private void showServerFinder(Context context) {
        // Settings close first, and the server search dialog is then opened on the host activity,
        // if one is attached.
        dismiss(false);
        Activity activity = getActivity();
        if (activity != null) {
            SettingsDialog.showServerFinder(activity);
        }
    }

    /**
     * A finish of true would also close the host activity; every caller here passes false.
     */
    private void dismiss(boolean finish) {
        if (SettingsDialog.dismissAction != null) {
            SettingsDialog.dismissAction.run();
        }
        Activity activity = getActivity();
        if (activity != null && finish) {
            activity.finish();
        }
    }

}
