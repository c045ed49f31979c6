/*
 * Edits a single grade entry in a dialog. bindEntry copies an entry into the form. The user then
 * changes fields, with color and date picked in secondary dialogs and extra fields shown in an
 * animated expandable panel. writeEntry copies the form back as attributes on the entry's XML
 * element. The views holder is only created in onCreateDialog, so bindEntry, focusInput and
 * writeEntry all depend on the dialog having been built first. The mode value decides which
 * controls updateVisibility hides.
 */
package app.entry.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.util.Calendar;

import app.grades.TextUtils2;
import app.ui.SlideAnimations;
import model.GradeItem;

import dialogs.ColorSelectDialog;
import dialogs.DateSelectDialog;

import org.w3c.dom.Element;

public class EntryEditorFragment extends DialogFragment {
    /**
     * Null until onCreateDialog inflates the layout and builds the holder.
     */
    private Views views;
    private Action cancelListener;
    private Action confirmListener;
    private Action changeListener;
    /**
     * Stays -1 until bindEntry runs; updateVisibility branches on 2, on 0, and on everything else,
     * so -1 falls into the last group.
     */
    private int mode = -1;
    private int color;
    /**
     * An empty string means no date; otherwise a day/month/year string that TextUtils2.parseDate
     * reads.
     */
    private String date = "";
    /**
     * When set, focusInput prefers the name field whatever the mode; bindEntry resets it to false.
     */
    private boolean dirty = false;

    /**
     * Takes the inflated root rather than the panel itself and looks the details panel up again
     * inside it.
     */
    private static void hideSection(View section) {
        section.findViewById(IdRes.details).setVisibility(View.GONE);
    }

    public void focusInput() {
        try {
            // Mode 1 or a dirty form focuses the name field, mode 0 focuses the value field, and
            // any other mode moves no focus. Any exception, such as a missing activity or views
            // not yet built, is swallowed.
            if (mode == 1 || dirty) {
                views.nameInput.requestFocus();
            } else if (mode == 0) {
                views.valueInput.requestFocus();
            }
            getActivity().getWindow()
                    .setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Mode and color are assigned before updateColorPreview and updateVisibility because both read
     * those fields. The date button text is only replaced when the entry has a date; otherwise it
     * keeps whatever it showed before.
     */
    public void bindEntry(GradeItem entry) {
        mode = entry.getMode();
        color = entry.getColor();
        views.valueInput.setText(entry.getValue());
        views.nameInput.setText(entry.getName());
        views.weightInput.setText(entry.getWeight());
        views.commentInput.setText(entry.getComment());
        updateColorPreview();
        updateVisibility();
        setDirty(false);
        date = entry.getDate();
        if (!"".equals(date)) {
            Calendar c = TextUtils2.parseDate(date);
            String dateString = DateFormat.getDateFormat(getContext()).format(c.getTime());
            views.dateButton.setText(dateString);
        }
        // A calculation of 1 selects spinner position 1; any other value, not just 0, selects
        // position 0.
        if (entry.getCalculation() == 1) {
            views.calculationSpinner.setSelection(1);
        } else {
            views.calculationSpinner.setSelection(0);
        }
    }

    public void setCancelListener(Action cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setConfirmListener(Action confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setChangeListener(Action changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back presses and touches outside the dialog arrive here, so the cancel listener fires
        // both on these and on the negative button.
        cancelListener.onAction();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        View view = View.inflate(context, LayoutIds.fab_add_popup,
                null);
        views = new Views(view);
        // Click listeners
        views.colorPreview.setOnClickListener(v -> onColorClick(v));
        View dateButton = view.findViewById(IdRes.dateButton);
        dateButton.setOnClickListener(v -> onDateClick(v));
        View toggleArea = view.findViewById(IdRes.openToggle);
        toggleArea.setOnClickListener(v -> onToggleClick(v));
        // Post-layout
        View details = view.findViewById(IdRes.details);
        // Posting defers the collapse until the queued runnable runs, so the details panel starts
        // hidden.
        details.post(() -> hideSection(view));
        // Called unconditionally, so a change listener has to be set before the dialog is created.
        changeListener.onAction();
        // Build the dialog
        Builder builder = new Builder(context);
        builder.setPositiveButton(StringIds.ok, (dialog, w) -> onPositiveClicked(dialog, w));
        builder.setNegativeButton(StringIds.cancel, (dialog, w) -> onNegativeClicked(dialog, w));
        builder.setView(view);
        return builder.create();
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        confirmListener.onAction();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        cancelListener.onAction();
    }

    /**
     * Expanding makes the panel visible before animating so the growth can be seen. Collapsing
     * only sets it to GONE in onAnimationEnd, so the shrink plays out first. Both scale animations
     * change only the vertical axis, from 0 to 1 or from 1 to 0.
     */
    private void toggleExpanded() {
        Animation actual;
        Animation arrow;
        if (views.detailsPanel.getVisibility() == View.GONE) {
            actual = new ScaleAnimation(1, 1, 0, 1);
            views.detailsPanel.setVisibility(View.VISIBLE);
            arrow = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            actual = new ScaleAnimation(1, 1, 1, 0);
            actual.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    views.detailsPanel.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            arrow = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        int dur = 300;
        actual.setDuration(dur);
        actual.setInterpolator(new AccelerateInterpolator(0.5f));
        views.detailsPanel.startAnimation(actual);
        // Fill-after keeps the arrow at its end angle; without it the rotation would snap back
        // once the animation ends.
        arrow.setFillAfter(true);
        arrow.setFillEnabled(true);
        arrow.setDuration(dur);
        arrow.setInterpolator(new AccelerateInterpolator(0.5f));
        views.arrowIcon.startAnimation(arrow);
    }

    private void updateColorPreview() {
        // Converts 48 dp to pixels, e.g. a density of 2.0 gives a 96×96 circle.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        views.colorPreview.setImageBitmap(SlideAnimations
                .createCircleBitmap(color, size, size, false));
        // Clears any tint so the circle shows the stored color itself.
        views.colorPreview.setColorFilter(null);
    }

    private void showDateOptions() {
        // With a date set, the user is offered two choices: index 0 clears the date and index 1
        // reopens the picker (see onDateOptionSelected). Without a date, the picker opens
        // directly.
        if (!date.equals("")) {
            CharSequence[] options = {getResources().getString(StringIds.dontSetDate),
                    getResources().getString(StringIds.setDate)};
            Builder ob = new Builder(getContext());
            ob.setCancelable(true);
            ob.setItems(options, (dialog, which) -> onDateOptionSelected(dialog, which));
            ob.show();
        } else {
            showDatePicker();
        }
    }

    private void showDatePicker() {
        Calendar c = TextUtils2.parseDate(date);
        new DateSelectDialog(getContext(), c)
                .setOnDateSelected((y, m, d) -> onDateSet(y, m, d))
                .show();
    }

    // Hides the controls that do not apply to the current mode
    private void updateVisibility() {
        // This method only ever hides views. Mode 2 hides the color, comment, date, weight and
        // toggle controls, mode 0 hides only the toggle row, and every other mode hides the date
        // button and color row.
        int visibility = View.GONE;
        View hidden;
        if (mode == 2) {
            views.colorPreview.setVisibility(visibility);
            views.commentInput.setVisibility(visibility);
            views.dateButton.setVisibility(visibility);
            views.colorRow.setVisibility(visibility);
            views.weightRow.setVisibility(visibility);
            hidden = views.toggleRow;
        } else if (mode != 0) {
            views.dateButton.setVisibility(visibility);
            hidden = views.colorRow;
        } else {
            hidden = views.toggleRow;
        }
        hidden.setVisibility(visibility);
    }

    private void onDateSet(int year, int month, int day) {
        // Stored as day/month/year with no zero padding, e.g. day 3 and month 5 give "3/5/...",
        // the order TextUtils2.parseDate reads. The month is kept exactly as the picker reports it.
        date = day + "/" + month + "/" + year;
        // Parses the freshly built string back so the button shows the date in the device's locale
        // format.
        Calendar c = TextUtils2.parseDate(date);
        String dateString = DateFormat.getDateFormat(getContext()).format(c.getTime());
        views.dateButton.setText(dateString);
    }

    private void onDateOptionSelected(DialogInterface dialogInterface, int selected) {
        // Index 0 matches the dontSetDate option; clearing also restores the button's default
        // title.
        if (selected == 0) {
            date = "";
            views.dateButton.setText(StringIds.setDateTitle);
        } else {
            showDatePicker();
        }
    }

    private void onColorSelected(int selected) {
        color = selected;
        updateColorPreview();
    }

    private void onColorClick(View source) {
        new ColorSelectDialog(getContext(), color)
                .setOnColorSelected((selected) -> onColorSelected(selected))
                .show();
    }

    private void onDateClick(View source) {
        showDateOptions();
    }

    private void onToggleClick(View source) {
        toggleExpanded();
    }

    /**
     * Overwrites each form field as a string attribute. Color is written as a decimal int and
     * calculation as the spinner position; mode is not written. The created timestamp is only set
     * when missing or empty, so saving an existing entry again keeps its original creation time.
     */
    public void writeEntry(GradeItem entry) {
        Element e = entry.getElement();
        e.setAttribute("name", views.nameInput.getText().toString());
        e.setAttribute("comment", views.commentInput.getText().toString());
        e.setAttribute("date", date);
        e.setAttribute("color", color + "");
        e.setAttribute("value", views.valueInput.getText().toString());
        e.setAttribute("weight", views.weightInput.getText().toString());
        e.setAttribute("calculation", views.calculationSpinner.getSelectedItemPosition()
                + "");
        if (!e.hasAttribute("created") || e.getAttribute("created").equals("")) {
            e.setAttribute("created", System.currentTimeMillis() + "");
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Adjust-resize makes the dialog window shrink to stay above the soft keyboard.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public interface Action {
        void onAction();
    }

    /**
     * Looks up each control once from the inflated layout so later code uses fields instead of
     * repeated findViewById calls.
     */
    class Views {
        ViewGroup root;
        LinearLayout colorRow, weightRow, toggleRow;
        EditText valueInput, nameInput, weightInput, commentInput;
        Button dateButton;
        Spinner calculationSpinner;
        ImageView colorPreview, arrowIcon;
        LinearLayout detailsPanel;

        Views(View v) {
            root = v.findViewById(IdRes.root);
            colorRow = v.findViewById(IdRes.colorRow);
            weightRow = v.findViewById(IdRes.weightRow);
            // Bound to openToggle, the same view that expands the details. Hiding toggleRow also
            // removes that control.
            toggleRow = v.findViewById(IdRes.openToggle);
            valueInput = v.findViewById(IdRes.gradeInput);
            nameInput = v.findViewById(IdRes.nameInput);
            weightInput = v.findViewById(IdRes.weightInput);
            commentInput = v.findViewById(IdRes.commentInput);
            dateButton = v.findViewById(IdRes.dateButton);
            calculationSpinner = v.findViewById(IdRes.calculationSpinner);
            colorPreview = v.findViewById(IdRes.colorPreview);
            arrowIcon = v.findViewById(IdRes.detailsExpandIcon);
            detailsPanel = v.findViewById(IdRes.details);
        }
    }
}
