/*
 * Shows students in a RecyclerView in two modes. In normal mode a tap goes to the item-click
 * listener; in select mode taps toggle students in and out of a selection. A long tap switches to
 * select mode and selects the pressed student. The selection is kept both in the selected list and
 * in each student's checked flag, and each change is reported to the mode listener. Rows find
 * their student through the adapter position stored as the view tag at bind time. Offline students
 * get a gray photo.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.transformation.PortraitTransform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Weak references keep the adapter from holding the activity or the list view alive. Photos
     * load only while the activity is still reachable.
     */
    private WeakReference<Activity> sContext;
    private WeakReference<RecyclerView> sParent;

    /**
     * The list passed to the constructor, kept as is, so the caller and the adapter share it.
     */
    private final List<Student> data;
    /**
     * Lookups here and in data go through Student's equals, via indexOf, remove and retainAll.
     */
    private final List<Student> selected;

    private OnItemClickListener itemClickListener;
    private OnModeChangedListener modeChangedListener;

    private boolean selectMode;

    StudentAdapter(@NonNull Activity activity, @NonNull List<Student> items) {
        this.sContext = new WeakReference<>(activity);
        this.data = items;
        this.selected = new ArrayList<>();
    }

    void setItems(List<Student> items) {
        data.clear();
        data.addAll(items);
        // Students no longer listed leave the selection too.
        if (selected.retainAll(data) && modeChangedListener != null) {
            modeChangedListener.onSelectedItemChanged(selected);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces a student already listed (by equals) in place, otherwise appends it at the end.
     */
    void addItem(Student item) {
        if (!updateItem(item)) {
            data.add(item);
            notifyItemInserted(data.size() - 1);
        }
    }

    /**
     * Does nothing for a student that isn't listed. A listed one also leaves the selection, and
     * the listener hears of it only if it was selected.
     */
    void removeStudent(Student item) {
        if (this.data.remove(item)) {
            if (selected.remove(item) && modeChangedListener != null) {
                modeChangedListener.onSelectedItemChanged(selected);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false when the student isn't listed, which lets addItem() append it instead.
     */
    boolean updateItem(Student item) {
        int p = data.indexOf(item);
        if (p >= 0 && p < data.size()) {
            data.set(p, item);
            notifyItemChanged(p);
            return true;
        }
        return false;
    }

    void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    void setOnModeChangedListener(OnModeChangedListener modeChangedListener) {
        this.modeChangedListener = modeChangedListener;
    }

    boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Clears every checked flag and the selection whichever way the mode changes, then tells the
     * listener which mode began. The visible rows' checkboxes are reset and shown or hidden
     * directly, because no rebind is requested. Returns false with no effect when the mode is
     * unchanged.
     */
    boolean setSelectMode(boolean mode) {
        if (this.selectMode != mode) {
            selectMode = mode;
            selected.clear();
            for (Student stu : data) {
                stu.checked = false;
            }
            if (modeChangedListener != null) {
                if (mode) {
                    modeChangedListener.onSelectMode();
                } else {
                    modeChangedListener.onNormalMode();
                }
            }
            RecyclerView view = getParent();
            if (view != null) {
                final int c = view.getChildCount();
                for (int i = 0; i < c; i++) {
                    View child = view.getChildAt(i);
                    CheckBox checkbox = child.findViewById(R.id.checkbox);
                    checkbox.setChecked(false);
                    checkbox.setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the live selection list, which later taps keep changing.
     */
    List<Student> getSelectedItems() {
        return this.selected;
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof Integer) {
            final int position = (int) tag;
            // The range check guards against a tag bound before the list shrank.
            if (position >= 0 && position < data.size()) {
                final Student stu = data.get(position);
                if (selectMode) {
                    // selectMode
                    if (stu.checked) {
                        stu.checked = false;
                        selected.remove(stu);
                    } else {
                        stu.checked = true;
                        selected.add(stu);
                    }
                    if (modeChangedListener != null) {
                        modeChangedListener.onSelectedItemChanged(selected);
                    }
                    notifyItemChanged(position);
                } else if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, stu);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof Integer) {
            final int position = (int) tag;
            if (position >= 0 && position < data.size()) {
                final Student stu = data.get(position);
                // Only the long tap that starts select mode selects its student and consumes the
                // event. Once in select mode, a long tap returns false and changes nothing.
                if (setSelectMode(true)) {
                    stu.checked = true;
                    selected.add(stu);
                    if (modeChangedListener != null) {
                        modeChangedListener.onSelectedItemChanged(selected);
                    }
                    notifyItemChanged(position);
                    return true;
                }
            }
        }
        return false;
    }

    private RecyclerView getParent() {
        return sParent != null ? sParent.get() : null;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // setSelectMode() uses this reference to reach the rows currently on screen.
        this.sParent = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.sParent = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row shares this adapter as its click and long-click listener, and both find the
        // student from the row's tag.
        View view = View.inflate(parent.getContext(), R.layout.student_item, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final Student student = data.get(position);
        // This tag is how onClick() and onLongClick() map a row back to its student.
        viewHolder.itemView.setTag(position);
        viewHolder.name.setText(student.getName());
        viewHolder.checkbox.setChecked(student.checked);
        viewHolder.checkbox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        Activity activity = sContext.get();
        if (activity != null) {
            String thumb = student.getPhoto();
            RequestOptions options;
            // Online and offline rows differ in placeholder, error image and the last
            // PortraitTransform argument.
            if (student.online) {
                options = new RequestOptions().centerInside()
                        .placeholder(R.mipmap.ic_user_photo_online)
                        .error(R.mipmap.ic_user_photo_online)
                        .transform(new PortraitTransform(viewHolder.icon.getContext(), R.mipmap.ic_user_photo_mask, false));
            } else {
                if (thumb != null) {
                    // Offline photos request a gray version: a.png becomes a.png?gray=true, and
                    // a.png?s=1 becomes a.png?s=1&gray=true. A null photo stays null.
                    thumb += thumb.contains("?") ? "&gray=true" : "?gray=true";
                }
                options = new RequestOptions().centerInside()
                        .placeholder(R.mipmap.ic_user_photo_offline)
                        .error(R.mipmap.ic_user_photo_offline)
                        .transform(new PortraitTransform(viewHolder.icon.getContext(), R.mipmap.ic_user_photo_mask, true));
            }
            Glide.with(activity).load(thumb)
                    .apply(options)
                    .into(viewHolder.icon);

        }
    }

    /**
     * Caches the row's icon, name and checkbox lookups so binding doesn't search the view again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkbox;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }

    interface OnItemClickListener {
        void onItemClick(View v, Student stu);
    }

    interface OnModeChangedListener {
        void onNormalMode();

        void onSelectMode();

        void onSelectedItemChanged(List<Student> selected);
    }
}
