/*
 * Dialog for scoring a set of students with one positive or negative option. The builder stores
 * the students in the fragment arguments. build() reads them back, writes a title with the names
 * highlighted in red, and fills a list from a string array resource paired with fixed icon and
 * score tables. Switching the radio tab swaps between the positive and negative tables. Tapping an
 * option sends one MsgReview for all students through the student control, notifies the
 * positive-button listeners with the request code, then dismisses the dialog.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.rentevio.smartclass.msg.MsgReview;

public class ReviewDialog extends SimpleDialogFragment {

    /**
     * The argument key shared by ReviewDialogBuilder.prepareArguments and build.
     */
    private static final String ARG_REVIEW_STUDENTS = "students";

    public static ReviewDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ReviewDialogBuilder(context, fragmentManager, ReviewDialog.class);
    }

    /**
     * Each icon table has eight entries, and its length sets how many options are built. The
     * matching string array resource must have at least that many labels.
     */
    private static final int[] POSITIVE_ICONS = new int[]{
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01,
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01
    };
    private static final int[] NEGATIVE_ICONS = new int[]{
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01,
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01
    };

    /**
     * Scores by option index: positions 0 to 3 give 1, then 2, 3, 4 and 5 for positions 4 to 7.
     * The negative table mirrors this with minus signs.
     */
    private static final int[] POSITIVE_SCORE = new int[]{1, 1, 1, 1, 2, 3, 4, 5};
    private static final int[] NEGATIVE_SCORE = new int[]{-1, -1, -1, -1, -2, -3, -4, -5};

    /**
     * Filled in build() from the arguments; stays null when none were passed.
     */
    private Student[] students;

    /**
     * Assigned in build() only after the tab listener is installed; the listener reads it only
     * inside its posted runnable.
     */
    private ListView listView;

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        BaseDialogFragment.Builder ret = super.build(builder);
        View content = ret.getLayoutInflater().inflate(R.layout.view_review, null);
        final RadioGroup tabLayout = (RadioGroup) content.findViewById(R.id.tabLayout);
        tabLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // The adapter swap is posted rather than done at once, because check() below can
                // fire this listener before listView is assigned. The posted runnable runs after
                // build() has finished.
                group.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (checkedId) {
                            case R.id.categoryPositive:
                                listView.setAdapter(new OptionAdapter(loadPositiveOptions(listView.getContext())));
                                break;
                            case R.id.categoryNegative:
                                listView.setAdapter(new OptionAdapter(loadNegativeOptions(listView.getContext())));
                                break;
                        }
                    }
                });
            }
        });
        // Starts on the positive tab. Any posted swap from this call replaces the adapter below
        // with an equal positive list.
        tabLayout.check(R.id.categoryPositive);
        listView = (ListView) content.findViewById(R.id.listView);
        listView.setAdapter(new OptionAdapter(loadPositiveOptions(content.getContext())));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                // The instanceof test alone already rejects null.
                if (adapter != null && adapter instanceof OptionAdapter) {
                    OptionAdapter optionAdapter = (OptionAdapter) adapter;
                    Option option = optionAdapter.getItem(position);
                    // The checked tab decides the category; position is the option's index in the
                    // score and icon tables.
                    review(tabLayout.getCheckedRadioButtonId(), position, option);
                    // Choosing an option counts as the positive button. Listeners get the request
                    // code set through the builder before the dialog closes, and ReviewActivity
                    // uses this to leave selection mode.
                    for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                        listener.onPositiveButtonClicked(mRequestCode);
                    }
                    dismiss();
                }
            }
        });

        ret.setView(content);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The array comes back typed as Parcelable[], so each element is cast to Student one
            // at a time.
            Parcelable[] parcelables = arguments.getParcelableArray(ARG_REVIEW_STUDENTS);
            if (parcelables != null) {
                students = new Student[parcelables.length];
                for (int i = 0; i < parcelables.length; i++) {
                    students[i] = (Student) parcelables[i];
                }
            }
        }
        String title_1 = getString(R.string.review_title_s1);
        String title_2 = getString(R.string.review_title_s2);
        if (students != null && students.length > 0) {
            StringBuilder sb = new StringBuilder();
            // Names are joined with "、" and nothing follows the last one: A, B, C becomes "A、B、C".
            for (int i = 0; i < students.length; i++) {
                sb.append(students[i].getName());
                if (i < students.length - 1) {
                    sb.append("、");
                }
            }
            String title = title_1 + sb.toString() + title_2;
            Spannable s = new SpannableString(title);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff0000"));
            // The red span covers only the names. For example, a 2-character prefix, names "A、B"
            // and a 2-character suffix make a 7-character title, and the span covers positions 2
            // to 5.
            s.setSpan(fcs, title_1.length(), title.length() - title_2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret.setTitle(s);
        } else {
            // With no students the title is the prefix and suffix joined, with no highlight.
            ret.setTitle(title_1 + title_2);
        }
        return ret;
    }

    private Option[] loadPositiveOptions(Context context) {
        String[] options = context.getResources().getStringArray(R.array.positive_review_options);
        Option[] ret = new Option[POSITIVE_ICONS.length];
        // Index i pairs one score, one icon and one label from the three arrays.
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Option(POSITIVE_SCORE[i], POSITIVE_ICONS[i], options[i]);
        }
        return ret;
    }

    private Option[] loadNegativeOptions(Context context) {
        String[] options = context.getResources().getStringArray(R.array.negative_review_options);
        Option[] ret = new Option[NEGATIVE_ICONS.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Option(NEGATIVE_SCORE[i], NEGATIVE_ICONS[i], options[i]);
        }
        return ret;
    }

    /**
     * Quietly sends nothing when there is no student control or no students.
     */
    private void review(@IdRes int category, int optionIndex, Option option) {
        IStudentControl studentControl = App.getStudentControl();
        if (studentControl == null) {
            return;
        }
        if (students == null) {
            return;
        }
        String[] studentIds = new String[students.length];
        for (int i = 0; i < students.length; i++) {
            studentIds[i] = students[i].getId();
        }
        MsgReview msgReview = new MsgReview();
        // The positive tab maps to 0; any other checked id maps to 1.
        msgReview.category = category == R.id.categoryPositive ? 0 : 1;
        msgReview.optionIndex = optionIndex;
        msgReview.optionScore = option.score;
        msgReview.optionTag = option.title;
        msgReview.studentIds = studentIds;

        // The message is sent asynchronously, and the dialog closes without waiting for the
        // result.
        studentControl.sendMsgAsync(null, msgReview);
    }

    private static final class Option {
        private final int score;
        private final int icon;
        private final String title;

        Option(int score, int icon, String title) {
            this.score = score;
            this.icon = icon;
            this.title = title;
        }
    }

    private static final class OptionAdapter extends BaseAdapter {

        private final Option[] options;

        OptionAdapter(@NonNull Option[] options) {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public Option getItem(int position) {
            return options[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the icon and text are set on every call so a reused
            // row shows the right option.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.review_option_item, null);
            }
            Option item = getItem(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(item.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(item.title);
            return convertView;
        }
    }

    public static final class ReviewDialogBuilder extends SimpleDialogBuilder {

        private Student[] students;

        private ReviewDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends ReviewDialog> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        public ReviewDialogBuilder reviewStudents(@NonNull Student[] students) {
            this.students = students;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle bundle = super.prepareArguments();
            // If reviewStudents was never called, this stores null, which build() treats as having
            // no students.
            bundle.putParcelableArray(ARG_REVIEW_STUDENTS, students);
            return bundle;
        }
    }
}
