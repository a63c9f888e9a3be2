/*
 * Runs a classroom buzz-in race inside a dialog whose host activity finishes once the dialog is
 * cancelled. Starting a race creates a session id, records the start time, registers the fragment
 * for network messages and broadcasts a start message. Each result for that session is timed
 * against the start and handed to the main thread. The first responder fills the champion panel
 * and later ones go to the RaceAdapter grid. Stopping, by the button or by dismissal, uploads a
 * JSON summary and resets all race state. When a student control exists, it also unregisters the
 * listener and broadcasts a stop for the old session.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.JsonWriter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.transformation.MaskTransformation;
import com.rentevio.ik.BaseActivity;
import com.rentevio.smartclass.msg.MsgEtiantianRace;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.msg.Msg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RaceActivity extends BaseActivity implements ISimpleDialogCancelListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        // Request code 1 is passed back to onCancelled, which ignores it and always finishes.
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

    /**
     * Builds the dialog around RaceDialogFragment, and the builder's setters return
     * RaceDialogBuilder so onCreate can chain them.
     */
    public static RaceDialogBuilder createBuilder(
            final Context context, final FragmentManager fm) {
        return new RaceDialogBuilder(context, fm, RaceDialogFragment.class);
    }

    public static class RaceDialogFragment extends SimpleDialogFragment implements NetworkService.OnReceiveMessageListener {
        /**
         * Zero while idle. While a race runs it holds the System.nanoTime() value taken at start,
         * which both outgoing messages carry and which incoming results must match.
         */
        private long sessionId;
        private TextView race;
        private ImageView animationView;
        private View resultView;
        private ImageView championIcon;
        private TextView championName;
        private TextView championTime;
        private RecyclerView recyclerView;
        private RaceAdapter adapter;
        /**
         * The first responder is kept in these four fields rather than in the adapter, so the grid
         * lists only later responders. A null raceChampionId is what marks the champion slot as
         * open.
         */
        private String raceChampionId;
        private String raceChampionName;
        private String raceChampionPhoto;
        private String raceChampionTime;

        /**
         * Result tasks waiting for onResume, read and written only on the main thread.
         */
        private final List<Runnable> pendingTasks = new ArrayList<>();
        private final Handler uiHandler = App.getHandler();
        /**
         * Wall-clock milliseconds at start, and zero while idle. Every result time is measured
         * from it, and it is uploaded as begin_time.
         */
        private long startTime;

        @Override
        protected Builder build(final Builder builder) {
            final View view = builder.getLayoutInflater().inflate(R.layout.view_race, null);
            builder.setView(view);
            animationView = view.findViewById(R.id.animationView);
            championIcon = view.findViewById(R.id.championIcon);
            championName = view.findViewById(R.id.championName);
            championTime = view.findViewById(R.id.championTime);
            resultView = view.findViewById(R.id.resultView);
            // The grid has five columns and RaceAdapter shows at most ten items, so the grid never
            // exceeds two rows.
            final GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), 5);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setFocusableInTouchMode(true);
            recyclerView.requestFocus();
            recyclerView.setAdapter(adapter = new RaceAdapter());
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling dismisses the dialog, which reaches onDismiss and so stops any
                    // running race. The host activity also finishes through onCancelled.
                    getDialog().cancel();
                }
            });
            race = view.findViewById(R.id.start);
            race.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRace();
                }
            });
            return builder;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Run the tasks queued while the fragment was not in the foreground
            if (pendingTasks.size() > 0) {
                for (final Runnable task : pendingTasks) {
                    task.run();
                }
                pendingTasks.clear();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Dismissal always ends the race, so a dialog closed mid-race still uploads its
            // results and, when a student control exists, tells students to stop. stopRace does
            // nothing when idle.
            stopRace();
        }

        @Override
        public boolean onHandleMessage(final INetworkUtils network, final String ip, final Msg _msg) {
            // Every race message is consumed and returns true whatever its action. Only results
            // are acted on, inside the task.
            if (_msg instanceof MsgEtiantianRace) {
                final MsgEtiantianRace params = (MsgEtiantianRace) _msg;
                // Elapsed time is taken here on the receiving thread, so any wait for the main
                // thread or for onResume is not added to a student's time.
                final long timeMS = System.currentTimeMillis() - startTime;
                handleTaskInForeground(new Runnable() {
                    @Override
                    public void run() {
                        // The session is compared when the task runs, not when the message
                        // arrived, so a result that waited in the queue is dropped if the race
                        // ended or a new one began meanwhile. Replies measured at zero or negative
                        // elapsed time are also dropped.
                        if (params.action == MsgEtiantianRace.ACTION_RESULT && params.sessionId == sessionId && timeMS > 0) {
                            addItem(params.uid, params.name, params.photo, formatTime(timeMS));
                        }
                    }
                });
                return true;
            }
            return false;
        }

        /**
         * Gives seconds with two decimals and an "s" suffix. Locale.US keeps the decimal separator
         * a dot. For example, 1234 ms gives 1.234f and then "1.23s".
         */
        private String formatTime(final long timeMS) {
            final float timeS = timeMS / 1000f;
            return String.format(Locale.US, "%.2f", timeS) + "s";
        }

        /**
         * Runs the task at once on the main thread, posts it from other threads, and queues it for
         * onResume while the fragment is not added and resumed; the queue is only touched on the
         * main thread. Duplicates are found by Runnable identity.
         */
        private void handleTaskInForeground(final Runnable task) {
            if (isAdded() && isResumed()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiHandler.post(task);
                } else {
                    task.run();
                }
            } else if (Looper.myLooper() != Looper.getMainLooper()) {
                // Hops to the main thread and decides again there, so the queue is touched only on
                // that thread. The original task, not this wrapper, is what may end up queued.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTaskInForeground(task);
                    }
                });
            } else if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }

        /**
         * The first result processed takes the champion slot and swaps the waiting animation for
         * the result panel. Later results go to the adapter, which displays only its first ten but
         * keeps all of them for the upload.
         */
        private void addItem(@NonNull final String uid, @NonNull final String name, final String photo, @NonNull final String time) {
            if (raceChampionId != null) {
                adapter.addItem(uid, name, photo, time);
            } else {
                raceChampionId = uid;
                raceChampionName = name;
                raceChampionPhoto = photo;
                raceChampionTime = time;
                championName.setText(raceChampionName);
                championTime.setText(raceChampionTime);
                final RequestOptions options0 = new RequestOptions()
                        .centerInside()
                        .placeholder(R.mipmap.ic_race_icon)
                        .error(R.mipmap.ic_race_icon)
                        .transform(new MaskTransformation(championIcon.getContext(), R.mipmap.ic_race_icon_mask));
                Glide.with(championIcon.getContext())
                        .load(raceChampionPhoto)
                        .apply(options0)
                        .into(championIcon);
                animationView.setVisibility(View.INVISIBLE);
                resultView.setVisibility(View.VISIBLE);
            }
            // Resets the grid's width to the fragment root view's current width after each result.
            // This is skipped when the fragment has no view.
            if (getView() != null) {
                final ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                lp.width = getView().getWidth();
                recyclerView.setLayoutParams(lp);
            }
        }

        private void toggleRace() {
            // A positive sessionId marks a running race, so the same button both starts and stops
            // it.
            if (sessionId > 0) {
                stopRace();
            } else {
                startRace();
            }
        }

        private void startRace() {
            // This guard makes a second start while running keep the original session and start
            // time.
            if (sessionId == 0) {
                sessionId = System.nanoTime();
                startTime = System.currentTimeMillis();
                race.setText("停止抢答");
                // Without a student control the race still looks started in the dialog, but no
                // listener is registered and no start goes out, so no results can arrive.
                final IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.registerOnReceiveMessageListener(this);
                    control.sendMsgAsync(null, new MsgEtiantianRace(sessionId, MsgEtiantianRace.ACTION_START));
                }
            }
        }

        private void stopRace() {
            if (sessionId > 0) {
                // The stop message below carries the session being stopped.
                final long stoppedSession = sessionId;
                // The upload must come before the reset below, because it reads startTime, the
                // champion fields and the adapter items.
                uploadData();
                sessionId = 0;
                startTime = 0;
                race.setText("开始抢答");
                animationView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.INVISIBLE);
                adapter.clear();
                raceChampionId = null;
                raceChampionName = null;
                raceChampionPhoto = null;
                raceChampionTime = null;

                // Runs after the reset, so any result task that has not yet run fails the session
                // check set up in onHandleMessage.
                final IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.unregisterOnReceiveMessageListener(this);
                    control.sendMsgAsync(null, new MsgEtiantianRace(stoppedSession, MsgEtiantianRace.ACTION_STOP));
                }
            }
        }

        /**
         * Packs the race into one JSON object for ExternalControlService.ActionProxy.onClassData.
         * It holds the event fields, begin and end times in epoch milliseconds, the teacher,
         * classroom and school ids, and a students array. The champion comes first in that array,
         * then later responders in arrival order. With no responders the array is empty, but the
         * event is still sent. Write errors are only printed.
         */
        private void uploadData() {
            final long stopTime = System.currentTimeMillis();
            final List<RaceAdapter.RaceItem> logs = new ArrayList<>();
            if (raceChampionId != null) {
                final RaceAdapter.RaceItem champion = new RaceAdapter.RaceItem();
                champion.uid = raceChampionId;
                champion.name = raceChampionName;
                champion.icon = raceChampionPhoto;
                champion.time = raceChampionTime;
                logs.add(champion);
                logs.addAll(adapter.getItems());
            }
            // The bytes are encoded here and decoded below with the platform default charset, so
            // the String handed on matches what JsonWriter wrote.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final OutputStreamWriter writer0 = new OutputStreamWriter(baos, Charset.defaultCharset());
            final JsonWriter writer = new JsonWriter(writer0);
            try {
                writer.beginObject();
                writer.name("event_id").value("answer");
                writer.name("event_name").value("抢答数据");
                writer.name("begin_time").value(startTime);
                writer.name("end_time").value(stopTime);
                writer.name("teacher_id").value(ExternalControlService.TeacherId);
                writer.name("classroom_id").value(ExternalControlService.ClassroomId);
                writer.name("school_id").value(ExternalControlService.SchoolId);
                writer.name("students");
                writer.beginArray();
                for (final RaceAdapter.RaceItem log : logs) {
                    writer.beginObject();
                    writer.name("student_id").value(log.uid);
                    writer.name("student_name").value(log.name);
                    // answer_time is the formatted string, such as "1.23s", not a number.
                    writer.name("answer_time").value(log.time);
                    writer.endObject();
                }
                writer.endArray();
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

    public static class RaceDialogBuilder extends SimpleDialogFragment.SimpleDialogBuilder {
        protected RaceDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        @Override
        protected RaceDialogBuilder self() {
            return this;
        }
    }
}
