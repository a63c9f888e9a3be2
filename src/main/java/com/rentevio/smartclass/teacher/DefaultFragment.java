package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.utils.Util;
import com.rentevio.ik.BaseFragment;
import com.rentevio.ik.SettingsDialog;
import com.rentevio.smartclass.teacher.utils.MicroCourseFactory;

public class DefaultFragment extends BaseFragment {
    private View microCourse;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_default, container, false);
        View findServer = root.findViewById(R.id.findServer);
        findServer.setActivated(true);
        findServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context is cast to Activity, so this layout must be inflated with an
                // activity context; the same holds for the micro-course click.
                SettingsDialog.showServerFinder((Activity) v.getContext());
            }
        });
        microCourse = root.findViewById(R.id.microCourse);
        microCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMicroCourse((Activity) v.getContext());
            }
        });
        int id = Util.getIdentifier(getContext(), BuildConfig.COPYRIGHT, "string");
        if (id > 0) {
            ((TextView) root.findViewById(R.id.copyright)).setText(id);
        }
        id = Util.getIdentifier(getContext(), BuildConfig.POSTER, "mipmap");
        if (id > 0) {
            ((ImageView) root.findViewById(R.id.poster)).setImageResource(id);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the factory app can be installed or removed while this
        // screen is away. Shown while the app is installed or its apk is there to install.
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                microCourse.setVisibility(MicroCourseFactory.isInstalled() || MicroCourseFactory.existsApk() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void installMicroCourseFactory(Context context) {
        // Installing is refused without storage write permission. The user only sees a toast, and
        // nothing is installed.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        MicroCourseFactory.install();
    }

    private void openMicroCourse(Activity context) {
        // An installed app wins over an available apk. When neither is there, a click does
        // nothing, which matches onResume hiding the button in that case.
        if (MicroCourseFactory.isInstalled()) {
            MicroCourseFactory.openMain(context);
        } else if (MicroCourseFactory.existsApk()) {
            installMicroCourseFactory(context);
        }
    }
}
