/*
 * Shows a list dialog of the activities that can handle a given intent, leaving out blacklisted
 * packages, and on a tap hands the listener a copy of the intent aimed at the chosen activity. The
 * intent must be set before the dialog is created, because onCreateDialog queries the package
 * manager with it. The title, blacklist and listener are plain fields set by the caller.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the apps that can take an intent, less the blacklisted packages, and hands the chosen
 * app's intent (the intent with that app's component) to the listener.
 */
public class SelectIntentDialogFragment extends DialogFragment {

	public static interface OnSelectIntentListener {
		public void onSelectIntent(Intent intent);
	}

	private String m_title;
	private Intent m_intent;
	private final Set<String> m_blacklist = new HashSet<String>();
	private OnSelectIntentListener m_listener;

	public SelectIntentDialogFragment() {
		// Retained so the intent, blacklist and listener, which are not in a Bundle, survive
		// rotation.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		PackageManager pm = getActivity().getPackageManager();
		// apps and labels are filled in step, so the index the dialog reports in onClick picks the
		// same app whose label was tapped.
		final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		List<String> labels = new ArrayList<String>();
		// Flags of 0 return every matching activity, not only those in the default category.
		for (ResolveInfo info : pm.queryIntentActivities(m_intent, 0)) {
			if (!m_blacklist.contains(info.activityInfo.packageName)) {
				apps.add(info);
				labels.add(String.valueOf(info.loadLabel(pm)));
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(m_title);
		builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = apps.get(which);
				// The stored intent is copied, so m_intent never gets a component and can build
				// the list again when the dialog is recreated.
				Intent intent = new Intent(m_intent);
				intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				// The dialog is dismissed before the listener runs, so anything the listener opens
				// follows the dialog's closing.
				dismiss();
				// With no listener set, the choice is dropped.
				if (m_listener != null) {
					m_listener.onSelectIntent(intent);
				}
			}
		});
		return builder.create();
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public void setIntent(Intent intent) {
		m_intent = intent;
	}

	public void addBlacklistItem(String packageName) {
		m_blacklist.add(packageName);
	}

	public void setOnSelectIntentListener(OnSelectIntentListener listener) {
		m_listener = listener;
	}
}
