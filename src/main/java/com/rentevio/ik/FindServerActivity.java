package com.rentevio.ik;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Hosts FindServerDialogFragment (SettingsActivity's "connection") and closes with it. The boolean
 * extra FindServerDialogFragment.ARG_AUTO_CONNECT probes the last server first.
 */
public class FindServerActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FindServerDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setAutoConnect(getIntent().getBooleanExtra(FindServerDialogFragment.ARG_AUTO_CONNECT, false))
                    .show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
