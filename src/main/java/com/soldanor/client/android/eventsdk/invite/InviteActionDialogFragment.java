/*
 * Shows a two-item list dialog for one invite: remove it or back out. Removing calls
 * EventAPI.invite().deleteInvite and logs a pending-delete or accepted-delete event, chosen by the
 * invite's status. Backing out logs cancelSelectInvite. setInvite must be called before the dialog
 * is created, because onCreateDialog reads the invite's status at once. The retained instance
 * keeps m_invite when the activity is recreated, since the invite is not stored in the arguments.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.InviteStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment implementing the invite delete/cancel dialog.
 * 
 */

public class InviteActionDialogFragment extends DialogFragment {

    Invite m_invite;

    public InviteActionDialogFragment() {
        super();

        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // PENDING, GENERATED and CLICKED count as not yet accepted. Any other status, including
        // null, takes the accepted-delete log.
        boolean notAcceptedYet = false;
        InviteStatus status = m_invite.getInviteStatus();
        if (status == InviteStatus.PENDING ||
                status == InviteStatus.GENERATED ||
                status == InviteStatus.CLICKED) {
            notAcceptedYet = true;
        }

        // Copied into a final local so the anonymous click listener can read it.
        final boolean fNotAcceptedYet = notAcceptedYet;

        String[] choices = new String[2];

        choices[0] = Resources.REMOVE_INVITE;

        choices[1] = Resources.CANCEL;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(choices,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the remove item. Index 1, the cancel item, takes the else
                        // branch.
                        if (which == 0) {
                            EventAPI.invite().deleteInvite(m_invite);

                            Map<String, String> keyValuePairs = new HashMap<String, String>();
                            keyValuePairs.put("inviteId", m_invite.getInviteId());

                            if (fNotAcceptedYet) {
                                SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.deletePendingInvite, keyValuePairs);
                            } else {
                                SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.deleteAcceptedInvite, keyValuePairs);
                            }

                        } else {
                            Map<String, String> keyValuePairs = new HashMap<String, String>();
                            keyValuePairs.put("inviteId", m_invite.getInviteId());
                            SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.cancelSelectInvite, keyValuePairs);

                        }
                        // Dismisses after either item is picked.
                        dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // A touch outside the dialog closes it without calling onClick, so nothing is deleted or
        // logged.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void setInvite(Invite invite) {
        this.m_invite = invite;
    }
}
