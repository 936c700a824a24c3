/*
 * Shows an alert with a title, a message, a positive button and a cancel button, and reports the
 * choice to an optional OkCancelListener. onAttach reads the texts from the fragment arguments and
 * fills any missing one from Resources, so arguments must be set before attachment. The positive
 * button calls ok() and then dismisses. The cancel button and other cancellations reach onCancel,
 * which calls cancel().
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a confirmation dialog. Shown with
 * {@link #show(android.support.v4.app.FragmentManager, String)}.
 *
 */
public class ConfirmationDialogFragment extends DialogFragment {

    public static interface OkCancelListener {
        public void ok();
        public void cancel();
    }

    private String m_message;
    private String m_positiveButtonTitle;
    private String m_title;
    private OkCancelListener m_listener;

    /**
     * Package-visible keys for building the argument Bundle; absent keys fall back to defaults in
     * onAttach.
     */
    static final String ARG_MESSAGE = "com.soldanor.client.android.eventsdk.invite.ConfirmationDialogFragment.MESSAGE";
    static final String ARG_POSITIVE_BUTTON_TITLE = "com.soldanor.client.android.eventsdk.invite.ConfirmationDialogFragment.POSITIVE_BUTTON_TITLE";
    static final String ARG_TITLE = "com.soldanor.client.android.eventsdk.invite.ConfirmationDialogFragment.TITLE";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final Bundle args = getArguments();
        if (args != null) {
            m_message = args.getString(ARG_MESSAGE);
            m_positiveButtonTitle = args.getString(ARG_POSITIVE_BUTTON_TITLE);
            m_title = args.getString(ARG_TITLE);
        }

        // These defaults also apply when no argument Bundle is set at all.
        if (m_message == null) {
            m_message = Resources.ALREADY_SENT_MESSAGE;
        }

        if (m_positiveButtonTitle == null) {
            m_positiveButtonTitle = Resources.RESEND;
        }

        // The title falls back to the same string as the positive button.
        if (m_title == null) {
            m_title = Resources.RESEND;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setTitle(m_title)
                .setMessage(m_message)
                .setPositiveButton(m_positiveButtonTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The listener is optional; without one, the button only closes
                                // the dialog.
                                if (m_listener != null) {
                                    m_listener.ok();
                                }

                                // dismiss rather than cancel, so onCancel does not run and
                                // cancel() is not also reported after ok().
                                dismiss();
                            }
                        })
                .setNegativeButton(Resources.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancelling the dialog makes DialogFragment call onCancel, which alone
                        // notifies the listener, so cancel() is reported once.
                        dialog.cancel();
                    }
                });

        return alertDialogBuilder.create();
    }

    /**
     * Must be set before the user taps a button, since both callbacks read the field at that
     * moment.
     */
    public void setOkCancelListener(final OkCancelListener listener) {
        m_listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (m_listener != null) {
            m_listener.cancel();
        }
    }
}
