/*
 * Shows the global window layout as a standalone activity, then passes its whole decor view to
 * ScreenAdapterTools.loadView to adapt the inflated views.
 */
package com.rentevio.ik;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.yatoooon.screenadaptation.ScreenAdapterTools;

public class TestGlobalWindowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__view_global_window);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
    }

}
