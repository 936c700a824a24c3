package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.facebook.widget.WebDialog;
import com.soldanor.client.android.eventsdk.invite.model.Invite;

/**
 * Shows the Facebook requests dialog with the message of the invite given in the arguments.
 * Shown with {@link #show(android.support.v4.app.FragmentManager, String)}.
 */
public class FacebookRequestsDialogFragment extends DialogFragment {

    private Invite m_invite;

    /**
     * Not kept in the arguments, so a fragment recreated by the system has no listener.
     */
    private WebDialog.OnCompleteListener m_listener;

    public void setOnCompleteListener(WebDialog.OnCompleteListener listener) {
        m_listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_invite = (Invite) getArguments().getSerializable(Inviter.EXTRA_INVITE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog dismisses itself when it completes, which removes this fragment too.
        return new WebDialog.RequestsDialogBuilder(getActivity(), FacebookInviteController.getSession())
                .setMessage(m_invite.getMessage())
                .setOnCompleteListener(m_listener)
                .build();
    }
}
