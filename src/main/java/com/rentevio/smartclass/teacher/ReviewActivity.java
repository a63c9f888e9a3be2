/*
 * Shows the connected students in a grid and lets the teacher open a review dialog, either for one
 * tapped student or for a multi-selected set. While the activity is resumed it listens for student
 * changes, and each change is passed to the adapter through handleTaskInForeground. Selection mode
 * is switched on and off from the options menu and the back key. The adapter's mode callbacks then
 * refresh the menu and show, hide, enable or relabel the review button. When the dialog reports a
 * chosen option with this activity's request code, selection mode is turned off.
 */
package com.rentevio.smartclass.teacher;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.rentevio.ik.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ReviewActivity extends BaseActivity implements OnStudentChangedListener,
        IPositiveButtonDialogListener {

    /**
     * Passed to ReviewDialog and checked in onPositiveButtonClicked, so only results from that
     * dialog end selection mode.
     */
    private static final int REQUEST_CODE_REVIEW = 1;

    private StudentAdapter adapter;
    /**
     * The mode listeners below use this field, so it has to be assigned from the layout before the
     * adapter changes mode.
     */
    private Button review;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_review);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // 初始化RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        Resources res = getResources();
        // The span count is the screen width divided by the item width, using integer division.
        // For example, a 1080 px screen with 300 px items gives 3 columns, and the leftover 180 px
        // is unused.
        int itemWidth = res.getDimensionPixelSize(R.dimen.student_item_width);
        int rowWidth = res.getDisplayMetrics().widthPixels;
        int spanCount = rowWidth / itemWidth;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();

        // The grid starts empty; onLoadStudents later replaces the contents with the full list.
        adapter = new StudentAdapter(this, new ArrayList<Student>());
        adapter.setOnItemClickListener(new StudentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, Student item) {
                // A single tap reviews just that student, wrapped in a one-element array.
                review(new Student[]{item});
            }
        });
        adapter.setOnModeChangedListener(new StudentAdapter.OnModeChangedListener() {
            @Override
            public void onSelectMode() {
                // Invalidating the menu makes onPrepareOptionsMenu run again, so the multi-select
                // and cancel actions swap.
                getSupportActionBar().invalidateOptionsMenu();
                review.setVisibility(View.VISIBLE);
                review.setText(R.string.review);
            }

            @Override
            public void onNormalMode() {
                getSupportActionBar().invalidateOptionsMenu();
                // The button is disabled as well as hidden, so the next time it is shown it stays
                // disabled until something is selected.
                review.setEnabled(false);
                review.setVisibility(View.GONE);
            }

            @Override
            public void onSelectedItemChanged(List<Student> items) {
                // The label shows the selection count. With 3 students selected it reads as the
                // review string followed by "(3)"; with none selected it falls back to the plain
                // label and is disabled.
                if (items.size() > 0) {
                    review.setEnabled(true);
                    String s = getString(R.string.review) + "(" + items.size() + ")";
                    review.setText(s);
                } else {
                    review.setEnabled(false);
                    review.setText(R.string.review);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        review = (Button) findViewById(R.id.review);
        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Student> selected = adapter.getSelectedItems();
                // An empty selection does nothing, even if the click arrives while the button is
                // enabled.
                if (selected.size() > 0) {
                    Student[] students = new Student[selected.size()];
                    selected.toArray(students);
                    review(students);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The student control can be null, and then no listener is registered. onPause makes the
        // matching unregister call, so callbacks arrive only between resume and pause.
        IStudentControl studentControl = App.getStudentControl();
        if (studentControl != null) {
            studentControl.registerOnStudentChangedListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IStudentControl studentControl = App.getStudentControl();
        if (studentControl != null) {
            studentControl.unregisterOnStudentChangedListener(this);
        }
    }

    @Override
    public void onLoadStudents(IStudentControl studentControl, final List<Student> students) {
        // The whole list is handed to the adapter inside handleTaskInForeground rather than
        // applied directly in the callback.
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(students);
            }
        });
    }

    @Override
    public void onStudentEnter(IStudentControl studentControl, final Student student) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(student);
            }
        });
    }

    @Override
    public void onStudentLeave(IStudentControl studentControl, final Student student) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                // A student who leaves is updated in place, not removed, so the student stays in
                // the grid.
                adapter.updateItem(student);
            }
        });
    }

    @Override
    public void onStudentStateChanged(IStudentControl studentControl, final Student student) {
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                adapter.updateItem(student);
            }
        });
    }

    private void review(Student[] students) {
        ReviewDialog.createBuilder(this, getSupportFragmentManager())
                .reviewStudents(students)
                .setRequestCode(REQUEST_CODE_REVIEW).show();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Results with any other request code are ignored.
        if (REQUEST_CODE_REVIEW == requestCode) {
            handleTaskInForeground(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectMode(false);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two actions is visible: cancel while selecting, multi-select
        // otherwise.
        if (adapter.isSelectMode()) {
            menu.findItem(R.id.action_multi_select).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.action_multi_select).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                adapter.setSelectMode(false);
                break;
            case R.id.action_multi_select:
                adapter.setSelectMode(true);
                break;
        }
        // The superclass is still called for both handled actions, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When setSelectMode(false) returns true, the back press is used up here; the activity
        // only goes back when it returns false.
        if (!adapter.setSelectMode(false)) {
            super.onBackPressed();
        }
    }
}
