/*
 * Stand-in for the Facebook SDK 3 WebDialog and its requests dialog: a plain dialog that shows the
 * message and takes the recipients typed in, as "id name" entries split by commas (the name may be
 * left out; the stand-in's Graph then knows it, see Request). Send completes with a new "request"
 * id and "to[i]" for each recipient, or with an error when an id is not a number or none is
 * typed; Cancel or Back completes with a cancel.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends Dialog {
    private static final AtomicLong s_nextRequestId = new AtomicLong(System.currentTimeMillis());

    private OnCompleteListener m_listener;
    private boolean m_completed;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, String message, OnCompleteListener listener) {
        super(context);
        m_listener = listener;
        setTitle("Facebook");

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView messageView = new TextView(context);
        messageView.setText(message);
        final EditText recipientsView = new EditText(context);
        recipientsView.setHint("Recipients: id name, id name");
        final Button sendButton = new Button(context);
        sendButton.setText("Send");
        final Button cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        layout.addView(messageView);
        layout.addView(recipientsView);
        layout.addView(sendButton);
        layout.addView(cancelButton);
        setContentView(layout);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(recipientsView.getText().toString());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /** Cancel and Back: completes with a cancel, then dismisses. */
    @Override
    public void cancel() {
        complete(null, new FacebookOperationCanceledException("User canceled request"));
    }

    private void send(String recipients) {
        final Bundle values = new Bundle();
        int count = 0;
        for (String entry : recipients.split(",")) {
            final String[] idAndName = entry.trim().split("\\s+", 2);
            if (idAndName[0].length() == 0) {
                continue;
            }
            if (!TextUtils.isDigitsOnly(idAndName[0])) {
                complete(null, new FacebookException("not a user id: " + idAndName[0]));
                return;
            }
            if (idAndName.length > 1) {
                Request.putUser(idAndName[0], idAndName[1]);
            }
            values.putString("to[" + count++ + "]", idAndName[0]);
        }
        if (count == 0) {
            complete(null, new FacebookException("no recipients"));
            return;
        }
        values.putString("request", Long.toString(s_nextRequestId.incrementAndGet()));
        complete(values, null);
    }

    private void complete(Bundle values, FacebookException error) {
        if (!m_completed) {
            m_completed = true;
            dismiss();
            if (m_listener != null) {
                m_listener.onComplete(values, error);
            }
        }
    }

    public static class RequestsDialogBuilder {
        private final Context m_context;
        private String m_message;
        private OnCompleteListener m_listener;

        public RequestsDialogBuilder(Context context, Session session) {
            m_context = context;
        }

        public RequestsDialogBuilder setMessage(String message) {
            m_message = message;
            return this;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            m_listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(m_context, m_message, m_listener);
        }
    }
}
