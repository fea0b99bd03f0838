/*
 * Shows a confirmation dialog with OK and cancel buttons and reports the choice to a
 * CheckDialogListener. It passes itself to the listener, so one listener can tell several dialogs
 * apart by their tag.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class CheckDialog extends DialogFragment {
    public interface CheckDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    /**
     * The message is kept in the saved state, and a recreated fragment takes the activity as its
     * listener.
     */
    private String message;
    private CheckDialogListener mListener;

    /**
     * Call this before show() unless the host activity implements the listener; onAttach() fills
     * mListener only while it is still null.
     */
    public void setOnClickListener(CheckDialogListener listener) {
        mListener = listener;
    }

    public void setMessage(String mess) {
        message = mess;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListener == null && context instanceof CheckDialogListener) mListener = (CheckDialogListener) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the message after recreation, because a new fragment instance starts with the
        // field unset.
        if (savedInstanceState != null) message = savedInstanceState.getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is read only when the dialog is built, so a setMessage() call after that
        // does not change the text already shown.
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(CheckDialog.this);
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(CheckDialog.this);
                    }
                });
        return builder.create();
    }
}
