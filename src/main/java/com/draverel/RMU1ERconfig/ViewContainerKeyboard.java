/*
 * Extends the base screen so text fields are edited in a pop-up dialog instead of in place.
 * addClickListeners also wires image buttons and gives each AppCompatEditText a focus listener;
 * when such a field gains focus, onFocusChange asks the subclass for a title and opens either the
 * general text dialog or the formatted access-code dialog. Saving hands the first entered string
 * to the subclass through textChangedAction, hides the keyboard and calls updateUI. mDialog is set
 * when a dialog is built and cleared only by its buttons.
 */
package com.draverel.RMU1ERconfig;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;

public abstract class ViewContainerKeyboard extends ViewContainer
        implements View.OnFocusChangeListener {
    private static final String TAG = "ViewContainerKeyboard";
    protected Dialog mDialog;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same forwarding as the base class, so check changes reach the subclass onClick.
        onClick(buttonView);
    }

    /**
     * Passed as the dismiss listener from onFocusChange, so closing those dialogs by any means,
     * including back, hides the keyboard.
     */
    DialogInterface.OnDismissListener mOnDismissListener = dialog -> clearKeyboard();

    public void clearKeyboard() {
        // Skipped when detached, since both the activity and a context are needed to hide the
        // keyboard.
        if (getActivity() == null || getContext() == null) return;

        MBP_STRUCTS.hideKeyboardFrom(getContext(), getActivity().findViewById(R.id.sub_content_frame));
        // Focus is moved to the content frame so the edit field that opened the dialog no longer
        // holds it; gaining it again opens a new dialog.
        getActivity().findViewById(R.id.sub_content_frame).requestFocus();
    }

    @Override
    public void addClickListeners(View parent, int viewId) {
        // Same walk as the base version, with image buttons also routed to onClick and edit fields
        // given this class's focus listener instead of a click listener.
        ViewGroup vg = parent.findViewById(viewId);
        if (vg == null) return;

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof AppCompatButton) {
                v.setOnClickListener(this);
            } else if (v instanceof ImageButton){
                v.setOnClickListener(this);
            } else if (v instanceof SwitchCompat) {
                ((SwitchCompat) v).setOnCheckedChangeListener(this);
            } else if (v instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) v).setOnCheckedChangeListener(this);
            } else if (v instanceof RadioGroup) {
                ((RadioGroup) v).setOnCheckedChangeListener((group, checkedId) -> onClick(mRootView.findViewById(group.getCheckedRadioButtonId())));
            } else if (v instanceof AppCompatEditText) {
                // Editing starts on focus rather than on click, handled in onFocusChange.
                v.setOnFocusChangeListener(this);
            } else if (v instanceof ViewGroup) {
                //Go deep if its a viewgroup
                addClickListeners(v, v.getId());
            }
        }
    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus) {

        // Ignores focus loss and any focus that arrives while the fragment is detached or being
        // removed, since a dialog needs a live context.
        if (!hasFocus || !isAdded() || isRemoving()) return;

        // getDialogTitle must return non-null for every edit field, as equals is called on it; the
        // exact title "Access Code" picks the formatted access dialog.
        if (view instanceof AppCompatEditText && getDialogTitle(view).equals("Access Code")) {
            showAccessDialog(getDialogTitle(view), mOnDismissListener, new TextDialogInterface() {
                @Override
                public void saveAndClose(String[] text) {
                    // Only the first entry is used, since this dialog has one field; the subclass
                    // applies it, then the keyboard is hidden and the screen refreshed.
                    textChangedAction(view, text[0]);
                    clearKeyboard();
                    updateUI();
                }

                @Override
                public void close() {
                }

                @Override
                public String sanitizeData(String text, @SuppressWarnings("unused") int id) {
                    // Entries pass through unchanged; sanitizeData also runs on focus change and
                    // editor actions inside the dialog.
                    return text;
                }
            });
            Log.d(TAG, "showing access text dialog");
        } else if (view instanceof AppCompatEditText) {
            String title = getDialogTitle(view);
            AppCompatEditText editView = (AppCompatEditText) view;
            int inputType = editView.getInputType();
            // The field's current text and input type are carried into the dialog, and its
            // selection end becomes the starting cursor, e.g. end 3 in "abcd" opens with the
            // cursor after "c".
            showTextDialog(title, editView.getText().toString(), inputType, editView.getSelectionEnd(), mOnDismissListener, new TextDialogInterface() {
                @Override
                public void saveAndClose(String[] text) {
                    textChangedAction(view, text[0]);
                    clearKeyboard();
                    updateUI();
                }

                @Override
                public void close() {
                }

                @Override
                public String sanitizeData(String text, @SuppressWarnings("unused") int id) {
                    return text;
                }
            });
            Log.d(TAG, "showing text dialog");
        }
    }

    /**
     * Must give the dialog title for a focused edit field; the value also chooses between the two
     * dialogs.
     */
    public abstract String getDialogTitle(View view);

    /**
     * Receives the saved text for the field that opened the dialog; it runs before updateUI.
     */
    public abstract void textChangedAction(View view, String text);


    /**
     * Single-field form: the empty label hides the label row, and buttonId is the cursor position
     * for that field.
     */
    public void showTextDialog(String title, String text, int inputType, int buttonId, DialogInterface.OnDismissListener dismissListener, TextDialogInterface iTextDialog) {
        showTextDialog(title, new String[]{""}, new String[]{text}, new int[]{inputType}, buttonId, dismissListener, iTextDialog);
    }

    public void showTextDialog(String title, String[] labels, String[] data, int[] inputTypes, int selectionId, DialogInterface.OnDismissListener dismissListener, TextDialogInterface iTextDialog) {
        // Mismatched labels and data open no dialog; inputTypes must also have at least as many
        // entries as labels, as it is indexed per label.
        if (labels.length != data.length) return; // We need both arrays to be the same length
        if (getContext() == null) {
            return;
        }
        Dialog dialog = new Dialog(getContext());
        // Kept so the subclass can reach the open dialog; the close and save buttons reset it to
        // null.
        mDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.textbox);

        //Fill in the events for the dialog
        AppCompatTextView textboxTitle = dialog.findViewById(R.id.textboxTitle);
        textboxTitle.setText(title);

        LinearLayoutCompat textEntryFrame = dialog.findViewById(R.id.textEntryFrame);

        AppCompatButton saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);
        AppCompatButton closeButton = dialog.findViewById(R.id.closeButton);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (int i = 0; i < labels.length; i++) {
            // Each row is inflated without attaching, then added once it is filled in.
            View textEntryField = layoutInflater.inflate(R.layout.text_entry, textEntryFrame, false);
            AppCompatTextView textEntryLabel = textEntryField.findViewById(R.id.label);
            textEntryLabel.setVisibility((labels[i].isEmpty()?View.GONE:View.VISIBLE));
            textEntryLabel.setText(labels[i]);
            AppCompatEditText editText = textEntryField.findViewById(R.id.editText);
            editText.setText(data[i]);
            editText.setInputType(inputTypes[i]);
            // Field ids become their indexes 0..n-1, which the save handler and the editor-action
            // listener rely on to find fields and spot the last one.
            editText.setId(i);
            editText.setOnFocusChangeListener(new TextEntryOnFocusChangeListener(iTextDialog));
            editText.setOnEditorActionListener(new TextEntryOnEditorActionListener(iTextDialog, labels, saveAndCloseButton));
            textEntryFrame.addView(textEntryField);

            // Only the first field gets the starting cursor; it is posted so it runs after the
            // field has been added and holds its text.
            if (i == 0)
                //Select text to allow the selectionId to work
                editText.post(new TextEntrySetSelection(editText, selectionId));
        }

        //Add the onCloseListener
        dialog.setOnDismissListener(dismissListener);

        // The callback's close runs before dismissal, so it comes before the dismiss listener.
        closeButton.setOnClickListener(view -> {
            iTextDialog.close();
            dialog.dismiss();
            mDialog = null;
        });

        saveAndCloseButton.setOnClickListener(view -> {
            // Every field is read back by its index id and sanitized with that index, e.g. two
            // labels give text[0] and text[1] in field order; saveAndClose runs before dismissal.
            String[] text = new String[labels.length];
            for (int i = 0; i < labels.length; i++) {
                AppCompatEditText editText = dialog.findViewById(i);
                text[i] = iTextDialog.sanitizeData(editText.getText().toString(), i);
            }
            iTextDialog.saveAndClose(text);
            dialog.dismiss();
            mDialog = null;
        });

        // Shown only when a window exists; the keyboard is asked to stay visible while the dialog
        // is open.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    public void showAccessDialog(String title, DialogInterface.OnDismissListener dismissListener, TextDialogInterface iTextDialog) {
        // One field with a fixed label; the title argument only sets the dialog heading.
        String[] labels = new String[]{"Access Code"};
        if (getContext() == null) {
            return;
        }
        Dialog dialog = new Dialog(getContext());
        mDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.textbox);

        //Fill in the events for the dialog
        AppCompatTextView textboxTitle = dialog.findViewById(R.id.textboxTitle);
        textboxTitle.setText(title);

        LinearLayoutCompat textEntryFrame = dialog.findViewById(R.id.textEntryFrame);

        AppCompatButton saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);
        AppCompatButton closeButton = dialog.findViewById(R.id.closeButton);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (int i = 0; i < labels.length; i++) {
            View textEntryField = layoutInflater.inflate(R.layout.text_entry, textEntryFrame, false);
            AppCompatTextView textEntryLabel = textEntryField.findViewById(R.id.label);
            textEntryLabel.setVisibility((labels[i].isEmpty()?View.GONE:View.VISIBLE));
            textEntryLabel.setText(labels[i]);
            AppCompatEditText editText = textEntryField.findViewById(R.id.editText);
            // The hint shows the grouping of 4, 2, 4, 8 and 4 characters that the watcher below
            // builds.
            editText.setHint("VVVV-WW-XXXX-YYYYYYYY-ZZZZ");
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setId(i);
            editText.setOnFocusChangeListener(new TextEntryOnFocusChangeListener(iTextDialog));
            editText.setOnEditorActionListener(new TextEntryOnEditorActionListener(iTextDialog, labels, saveAndCloseButton));
            textEntryFrame.addView(textEntryField);

            //Select text to allow the selectionId to work
            editText.post(new TextEntrySetSelection(editText, 0));
            final AppCompatEditText editTextFinal = editText;

            // Upper-cases the input and inserts dashes between the code groups
            editText.addTextChangedListener(new TextWatcher() {

                // Lengths of the groups after the first four characters; dashes land at indexes 4,
                // 7, 12 and 21, matching the hint's layout.
                int[] dashPoints = {2, 4, 8, 4};
                // Formatted length from the previous call, used to tell typing from deleting.
                int lastStrLength = 0;

                // Walks the dash positions in order; at the first one equal to the text length it
                // appends a dash when the text grew, or drops the last character when it shrank or
                // stayed the same, e.g. "abcd" after "ABC" becomes "ABCD-", and deleting the dash
                // from "ABCD-" leaves "ABC".
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().toUpperCase();
                    int insertAt = 4;
                    for(int retry : dashPoints){

                        // Text shorter than the next dash position needs no change, so the walk
                        // ends.
                        if(insertAt > str.length())
                            break;

                        if(insertAt == str.length()) {
                            if(str.length() <= lastStrLength){
                                str = str.subSequence(0, str.length() - 1).toString();
                            } else {
                                str += "-";
                            }
                            break;
                        }

                        // This dash position is already passed, so move one group plus its dash
                        // further on, e.g. from 4 to 7.
                        if(insertAt < str.length()){
                            insertAt += (retry + 1);
                            continue;
                        }
                    }

                    // Apply changes
                    lastStrLength = str.length();

                    // Setting the text calls this method again; that second call finds nothing to
                    // change and returns here, which ends the cycle.
                    if (str.equals(s.toString())) return;
                    editText.setText(str);
                    // The cursor goes to the end of the reformatted text once the new text is in
                    // place.
                    editText.post(new TextEntrySetSelection(editTextFinal, lastStrLength));
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {

                }
            });
        }

        //Add the onCloseListener
        dialog.setOnDismissListener(dismissListener);

        closeButton.setOnClickListener(view -> {
            iTextDialog.close();
            dialog.dismiss();
            mDialog = null;
        });

        saveAndCloseButton.setOnClickListener(view -> {
            String[] text = new String[labels.length];
            for (int i = 0; i < labels.length; i++) {
                AppCompatEditText editText = dialog.findViewById(i);
                text[i] = iTextDialog.sanitizeData(editText.getText().toString(), i);
            }
            iTextDialog.saveAndClose(text);
            dialog.dismiss();
            mDialog = null;
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
        }
    }

    private static class TextEntrySetSelection implements Runnable {
        private final AppCompatEditText value;
        private final int selection;

        /**
         * buttonId is the cursor index to apply.
         */
        TextEntrySetSelection(AppCompatEditText editText, int buttonId) {
            value = editText;
            selection = buttonId;
        }

        @Override
        public void run() {
            // An index past the end is skipped rather than applied, e.g. 5 on a three-character
            // field leaves the cursor where it is.
            if (value.length() >= selection)
                value.setSelection(selection);
        }
    }

    private static class TextEntryOnFocusChangeListener implements View.OnFocusChangeListener {
        private final TextDialogInterface iTextDialog;

        TextEntryOnFocusChangeListener(TextDialogInterface textDialog) {
            iTextDialog = textDialog;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AppCompatEditText editText = (AppCompatEditText) v;
            // The id here is the field index set when the dialog was built.
            editText.setText(iTextDialog.sanitizeData(editText.getText().toString(), v.getId()));
        }
    }

    private static class TextEntryOnEditorActionListener implements TextView.OnEditorActionListener {
        private final TextDialogInterface iTextDialog;
        private final String[] labels;
        private final AppCompatButton saveAndCloseButton;

        TextEntryOnEditorActionListener(TextDialogInterface textDialog, String[] textLabels, AppCompatButton button) {
            iTextDialog = textDialog;
            labels = textLabels;
            saveAndCloseButton = button;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Any editor action, such as the keyboard's done key, sanitizes the field first.
            textView.setText(iTextDialog.sanitizeData(textView.getText().toString(), textView.getId()));
            // Only the last field, index labels.length - 1, triggers save; returning false leaves
            // the action to its default handling.
            if (textView.getId() == labels.length - 1) {
                saveAndCloseButton.callOnClick();
            }
            return false;
        }
    }

    /**
     * Callbacks supplied per dialog: sanitizeData gets a field's text and index and returns what
     * is kept, close runs on the close button, and saveAndClose gets one sanitized string per
     * field.
     */
    interface TextDialogInterface {
        void saveAndClose(String[] text);

        void close();

        String sanitizeData(String Text, int id);
    }
}
