/*
 * Runs a random roll-call inside a dialog whose host activity finishes once the dialog is
 * cancelled. Starting loads the online students and shows a toast and stays idle if there are
 * none. Otherwise it starts a self-reposting loop that shows a random student every 200 ms and
 * remembers the last one shown. Stopping with the button sends a message naming that student, if
 * one was shown, and uploads a JSON record of the call. Dismissing sends a no-argument message and
 * uploads nothing. Both paths remove the loop and clear the session.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.JsonWriter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.transformation.MaskTransformation;
import com.rentevio.ik.BaseActivity;
import com.rentevio.smartclass.msg.MsgEtiantianRandom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Random;

public class RandomActivity extends BaseActivity implements ISimpleDialogCancelListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the dialog already shown.
        if (savedInstanceState == null) {
            createBuilder(this, fm)
                    .setCancelableOnTouchOutside(false)
                    .setCancelable(true)
                    .setRequestCode(1)
                    .show();
        }
    }

    @Override
    public void onCancelled(final int requestCode) {
        finish();
    }

    public static RandomDialogBuilder createBuilder(
            final Context context, final FragmentManager fm) {
        return new RandomDialogBuilder(context, fm, RandomDialogFragment.class);
    }

    public static class RandomDialogFragment extends SimpleDialogFragment {
        private ImageView animationView;
        private ImageView userPhoto;
        private TextView userName;
        private View resultView;
        private TextView random;
        /**
         * Zero while idle and a System.nanoTime() value while running. Here it is only a running
         * flag, because no message carries it.
         */
        private long sessionId;
        /**
         * Snapshot of the online students taken at start. The loop picks from it, and stopRandom
         * clears it.
         */
        private List<Student> students;
        /**
         * The last student the loop showed, which is the one a button stop reports. It stays null
         * until the first tick that updates the display.
         */
        private Student currentStudent;
        private final Handler uiHandler = App.getHandler();
        private long startTime;
        // Shows a randomly picked online student every 200 ms until cancelled
        private final Runnable task = new Runnable() {
            // Inside this Runnable the name random means this generator, not the start button's
            // TextView.
            private final Random random = new Random();

            @Override
            public void run() {
                // The loop keeps reposting while the fragment is paused and only skips the
                // display, so it ends only through removeCallbacks in stopRandom.
                if (canUpdateUI()) {
                    // nextInt needs a positive bound, and startRandom never posts the loop while
                    // the list is null or empty.
                    final int index = random.nextInt(students.size());
                    final Student student = students.get(index);
                    userName.setText(student.getName());
                    final RequestOptions options = new RequestOptions()
                            .centerInside()
                            .placeholder(R.mipmap.ic_race_icon)
                            .error(R.mipmap.ic_race_icon)
                            .transform(new MaskTransformation(userPhoto.getContext(), R.mipmap.ic_race_icon_mask));
                    Glide.with(userPhoto.getContext())
                            .load(student.getPhoto())
                            .apply(options)
                            .into(userPhoto);
                    currentStudent = student;
                }
                uiHandler.postDelayed(this, 200);
            }
        };

        @Override
        protected Builder build(final Builder builder) {
            final View view = builder.getLayoutInflater().inflate(R.layout.view_random, null);
            builder.setView(view);
            animationView = view.findViewById(R.id.animationView);
            userPhoto = view.findViewById(R.id.icon);
            userName = view.findViewById(R.id.name);
            resultView = view.findViewById(R.id.resultView);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                }
            });
            random = view.findViewById(R.id.start);
            random.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRandom();
                }
            });
            return builder;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            stopRandom(true);
        }

        private void toggleRandom() {
            if (sessionId > 0) {
                stopRandom(false);
            } else {
                startRandom();
            }
        }

        private void startRandom() {
            final IStudentControl control = App.getStudentControl();
            if (control != null) {
                students = control.getOnlineStudents();
            }
            // With no student control, students keeps its old value, which is null or empty
            // whenever no session is running, so the toast also shows then.
            if (students == null || students.size() == 0) {
                Toast.makeText(resultView.getContext(), "没有学生在线", Toast.LENGTH_SHORT).show();
                return;
            }

            // Start-up guard, although toggleRandom already calls this only while idle.
            if (sessionId == 0) {
                sessionId = System.nanoTime();
                startTime = System.currentTimeMillis();
                random.setText("结束");
                resultView.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.INVISIBLE);
                // Clears the previous pick so nothing stale shows before the first tick draws.
                userPhoto.setImageBitmap(null);
                userName.setText("");

                // The first pick is posted rather than run here, so it appears on a later pass of
                // the handler.
                uiHandler.post(task);
                if (control != null) {
                    // The start is broadcast with the no-argument message, the same form that a
                    // dismissal sends.
                    control.sendMsgAsync(null, new MsgEtiantianRandom());
                }
            }
        }

        /**
         * cancel is true only when called from onDismiss. The reset runs on every call, running or
         * not. On dismissal the no-argument message is sent even if no session was running. A
         * button stop before any student was shown sends nothing and uploads nothing.
         */
        private void stopRandom(boolean cancel) {
            sessionId = 0;
            random.setText("开始");

            uiHandler.removeCallbacks(task);
            final IStudentControl control = App.getStudentControl();
            if (control != null) {
                if (cancel) {
                    control.sendMsgAsync(null, new MsgEtiantianRandom());
                } else if (currentStudent != null) {
                    MsgEtiantianRandom msg = new MsgEtiantianRandom(
                            currentStudent.getId(),
                            currentStudent.getName(),
                            currentStudent.getPhoto());
                    control.sendMsgAsync(null, msg);
                    // A record is uploaded only here, so only a button stop with a shown student
                    // produces one. It reads startTime, which is why startTime is cleared
                    // afterwards.
                    uploadData(currentStudent);
                }
            }
            students = null;
            currentStudent = null;
            startTime = 0;
        }

        /**
         * Uses the same added-and-resumed test that the race dialog applies before touching its
         * views.
         */
        private boolean canUpdateUI() {
            return isAdded() && isResumed();
        }

        /**
         * Builds one JSON object for ExternalControlService.ActionProxy.onClassData. It holds the
         * event fields, begin and end times in epoch milliseconds, the teacher, classroom and
         * school ids, and the chosen student's id and name. Write errors are only printed.
         */
        private void uploadData(@NonNull final Student student) {
            final long stopTime = System.currentTimeMillis();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final OutputStreamWriter writer0 = new OutputStreamWriter(baos, Charset.defaultCharset());
            final JsonWriter writer = new JsonWriter(writer0);
            try {
                writer.beginObject();
                writer.name("event_id").value("call");
                writer.name("event_name").value("点名数据");
                writer.name("begin_time").value(startTime);
                writer.name("end_time").value(stopTime);
                writer.name("teacher_id").value(ExternalControlService.TeacherId);
                writer.name("classroom_id").value(ExternalControlService.ClassroomId);
                writer.name("school_id").value(ExternalControlService.SchoolId);
                writer.name("student_id").value(student.getId());
                writer.name("student_name").value(student.getName());
                writer.endObject();
                writer.flush();
                final String data = new String(baos.toByteArray());
                ExternalControlService.ActionProxy.onClassData(data);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    writer0.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static class RandomDialogBuilder extends SimpleDialogFragment.SimpleDialogBuilder {
        protected RandomDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        @Override
        protected RandomDialogBuilder self() {
            return this;
        }
    }
}
