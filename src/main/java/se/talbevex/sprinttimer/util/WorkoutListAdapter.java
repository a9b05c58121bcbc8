/*
 * A RecyclerView adapter that shows one row per workout name and routes row actions to a
 * WorkoutClickListener. Tapping the name calls onClick and the edit button calls onEdit. The
 * delete button first opens a yes/no dialog whose yes calls onDelete. Positions are read from the
 * view holder at tap time, and the edit and delete buttons get their listeners and enlarged touch
 * areas in a runnable posted after the row is laid out.
 */
package se.talbevex.sprinttimer.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;

public class WorkoutListAdapter extends RecyclerView.Adapter<WorkoutListAdapter.WorkoutViewHolder> {
    /**
     * The constructor and setWorkouts assign the caller's list itself. It may be null, which
     * getItemCount reports as no rows.
     */
    private List<WorkoutSettings> workouts = new ArrayList<>();
    private WorkoutClickListener listener;
    private Activity activity;

    public WorkoutListAdapter(List<WorkoutSettings> workouts, WorkoutClickListener listener, Context context, Activity activity) {
        this.workouts = workouts;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public WorkoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_workout, parent, false);
        return new WorkoutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WorkoutViewHolder holder, int position) {
        WorkoutSettings workout = workouts.get(position);
        holder.nameText.setText(workout.workoutName);
    }

    @Override
    public int getItemCount() {
        return workouts == null ? 0 : workouts.size();
    }

    public void setWorkouts(List<WorkoutSettings> workouts) {
        this.workouts = workouts;
        // Rebinds every row, since the whole list reference is swapped.
        notifyDataSetChanged();
    }

    private void showDeleteConfirmation(final View view, final int adapterPosition) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.dialog_title_delete_workout);
        dialogBuilder.setMessage(R.string.dialog_message_delete_workout);
        // The position is fixed when the dialog opens; choosing No leaves the list untouched.
        dialogBuilder.setPositiveButton(R.string.button_yes, (dialog, which) -> onDeleteConfirmed(view, adapterPosition, dialog, which));
        dialogBuilder.setNegativeButton(R.string.button_no, null);

        AlertDialog dialog = dialogBuilder.create();
        // The dialog's buttons exist only after show(), so they are recolored afterwards.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.strongColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.strongColor));
    }

    private void onDeleteConfirmed(View view, int adapterPosition, DialogInterface dialog, int which) {
        listener.onDelete(view, adapterPosition);
    }

    public interface WorkoutClickListener {
        void onClick(View view, int position);
        void onEdit(View view, int position);
        void onDelete(View view, int position);
    }

    class WorkoutViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageButton editButton;
        ImageButton deleteButton;

        WorkoutViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.workout_name);
            editButton = view.findViewById(R.id.edit_button);
            deleteButton = view.findViewById(R.id.delete_button);

            nameText.setOnTouchListener(AppUtils.createPressTouchListener(R.drawable.bottom_border));
            nameText.setOnClickListener(this::onNameClick);
            // Wait for the layout of the item before rendering and then expand the touch area of the edit and delete button.
            view.post(() -> expandTouchArea(view));
        }

        private void onNameClick(View nameTextView) {
            // Read at tap time, so a row that moved after binding reports its current index.
            listener.onClick(nameTextView, getAdapterPosition());
        }

        /**
         * Expand the touch areas of the edit and delete buttons by half their height on every side.
         */
        private void expandTouchArea(View itemView) {
            // A view can hold only one TouchDelegate, so both enlarged areas go through a
            // MultiTouchDelegate set on the item view.
            MultiTouchDelegate multi = new MultiTouchDelegate(editButton);
            Rect editRect = new Rect();
            editButton.setEnabled(true);
            // getHitRect gives the button's bounds in its parent's coordinates. For example, a 48
            // px tall button gets 24 px added on each side, making the area 48 px wider and
            // taller.
            editButton.getHitRect(editRect);
            int editPadding = (int) (editButton.getHeight() * 0.5f);
            editRect.left -= editPadding;
            editRect.top -= editPadding;
            editRect.right += editPadding;
            editRect.bottom += editPadding;
            multi.addDelegate(new TouchDelegate(editRect, editButton));
            Rect deleteRect = new Rect();
            deleteButton.setEnabled(true);
            deleteButton.getHitRect(deleteRect);
            int deletePadding = (int) (deleteButton.getHeight() * 0.5f);
            deleteRect.left -= deletePadding;
            deleteRect.top -= deletePadding;
            deleteRect.right += deletePadding;
            deleteRect.bottom += deletePadding;
            multi.addDelegate(new TouchDelegate(deleteRect, deleteButton));

            // The click listeners are set only here, after layout, so taps made before the posted
            // runnable runs do nothing.
            editButton.setOnClickListener(this::onEditClick);
            deleteButton.setOnClickListener(this::onDeleteClick);

            itemView.setTouchDelegate(multi);
        }

        private void onEditClick(View editButton) {
            listener.onEdit(editButton, getAdapterPosition());
        }

        private void onDeleteClick(View deleteButton) {
            // Delete goes through the confirmation dialog instead of straight to the listener.
            showDeleteConfirmation(deleteButton, getAdapterPosition());
        }
    }
}
