package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Yes/No confirmation; the fragment tag set in show() tells the listener which action was
 * confirmed.
 */
public class CheckDialog extends DialogFragment {
    public interface CheckDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    /**
     * Not saved in arguments, so after the fragment is recreated the message and listener are lost
     * and a click would hit a null listener.
     */
    private String message;
    private CheckDialogListener mListener;

    public void setOnClickListener(CheckDialogListener listener) {
        mListener = listener;
    }

    public void setMessage(String mess) {
        message = mess;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
