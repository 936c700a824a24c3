/*
 * Builds its view in code, with no XML layout: a vertical column that fills its parent and centres
 * an indeterminate spinner with the sending-invites text beneath it.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner shown while invites are sent.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are created with the inflater's context, which carries the hosting activity's
        // theme.
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(context);
        // Indeterminate, because there is no count of finished sends to show, only that work is
        // under way.
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView textView = new TextView(context);
        textView.setText(Resources.SENDING_INVITES);
        // No colour is set afterwards, so the text colour comes from the Medium appearance.
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        layout.addView(textView);
        return layout;
    }
}
