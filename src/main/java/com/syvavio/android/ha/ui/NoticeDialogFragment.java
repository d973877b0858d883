/*
 * Builds a simple alert dialog whose text comes from a string resource id or a plain string, with
 * an optional title and with OK and Cancel buttons that forward to weakly held listeners. The
 * factory methods fill the fields through the setters, and onCreateDialog reads them when the
 * dialog is built. For their values to show, the setters must be called before the dialog is
 * created.
 */
package com.syvavio.android.ha.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvavio.android.ha.R;

import java.lang.ref.WeakReference;

public class NoticeDialogFragment extends DialogFragment {
    /**
     * Zero means no resource id was set, since that is the int default; a non-zero id wins over
     * message.
     */
    private int messageId;
    private String message;
    private String title;
    /**
     * Listeners are held weakly, so a listener with no other strong reference may be gone by the
     * time the dialog is built, and its button is then left out.
     */
    private WeakReference<OnDialogListener> dialogPositiveListenerRef;
    private WeakReference<OnDialogListener> dialogNegativeListenerRef;

    /**
     * Resource-id variant with no title; for example newFragment(id, ok, null) gives the resource
     * text with only an OK button.
     */
    public static NoticeDialogFragment newFragment(int messageId,
            OnDialogListener positiveListener, OnDialogListener negativeListener) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        fragment.setMessageId(messageId);
        fragment.setOnDialogPositiveListener(positiveListener);
        fragment.setOnDialogNegativeListener(negativeListener);
        return fragment;
    }

    public static NoticeDialogFragment newFragment(String message,
            OnDialogListener positiveListener, OnDialogListener negativeListener) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        fragment.setMessage(message);
        fragment.setOnDialogPositiveListener(positiveListener);
        fragment.setOnDialogNegativeListener(negativeListener);
        return fragment;
    }

    /**
     * Only this variant sets a title.
     */
    public static NoticeDialogFragment newFragment(String title, String message,
            OnDialogListener positiveListener, OnDialogListener negativeListener) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        fragment.setMessage(message);
        fragment.setTitle(title);
        fragment.setOnDialogPositiveListener(positiveListener);
        fragment.setOnDialogNegativeListener(negativeListener);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // If both an id and a string were set, the id is used and the string is ignored; with
        // neither, the dialog has no message.
        if (messageId != 0)
            builder.setMessage(messageId);
        else if (message != null)
            builder.setMessage(message);

        if (title != null)
            builder.setTitle(title);

        // The listener is read once, when the dialog is built; a null listener means no OK button
        // at all rather than a button that does nothing.
        final OnDialogListener pl = getOnDialogPositiveClickListener();
        if (pl != null) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pl.onClick();
                }
            });
        }

        // The same rule holds for Cancel: the button exists only if its listener is still
        // reachable here.
        final OnDialogListener nl = getOnDialogNegativeClickListener();
        if (nl != null) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nl.onClick();
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setMessageId(int mid) {
        this.messageId = mid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null listener is wrapped as well; the getter then returns null, just as it does when no
     * listener was ever set.
     */
    public void setOnDialogPositiveListener(OnDialogListener l) {
        dialogPositiveListenerRef = new WeakReference<OnDialogListener>(l);
    }

    public OnDialogListener getOnDialogPositiveClickListener() {
        return dialogPositiveListenerRef != null ? dialogPositiveListenerRef.get() : null;
    }

    public void setOnDialogNegativeListener(OnDialogListener l) {
        dialogNegativeListenerRef = new WeakReference<OnDialogListener>(l);
    }

    public OnDialogListener getOnDialogNegativeClickListener() {
        return dialogNegativeListenerRef != null ? dialogNegativeListenerRef.get() : null;
    }

    public static interface OnDialogListener {
        public void onClick();
    }
}
