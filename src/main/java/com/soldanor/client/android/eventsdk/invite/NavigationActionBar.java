/*
 * Builds an action bar in code instead of from a layout: a horizontal, vertically centred row with
 * a minimum height of 48 dp, holding a back button and a title that fills the width left over.
 * Callers attach their own click handling through getBackButton and change the text with setTitle.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An action bar: a back button, then the title taking the width left. Further buttons may be
 * added after the title.
 */
class NavigationActionBar extends LinearLayout {

    private static final int BAR_COLOR = 0xFF2B2B2B;

    private final Button m_backButton;
    private final TextView m_title;

    NavigationActionBar(Context context) {
        super(context);
        Resources res = new Resources(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // dpToPx scales by screen density, so at a density of 2.0 the minimum height is 96 px.
        setMinimumHeight(res.dpToPx(48));
        setBackgroundColor(BAR_COLOR);

        m_backButton = new Button(context);
        m_backButton.setText(Resources.BACK);
        m_backButton.setTextColor(Color.WHITE);
        m_backButton.setBackgroundColor(Resources.TITLE_COLOR);
        addView(m_backButton);

        m_title = new TextView(context);
        // The text appearance is applied before the colour because it sets a text colour of its
        // own, which the next line then overrides.
        m_title.setTextAppearance(context, android.R.style.TextAppearance_Large);
        m_title.setTextColor(Color.WHITE);
        m_title.setSingleLine(true);
        m_title.setEllipsize(TextUtils.TruncateAt.END);
        m_title.setPadding(res.dpToPx(12), 0, res.dpToPx(12), 0);
        // Width 0 with weight 1 gives the title all the width the back button leaves, so a long
        // title is cut with an ellipsis instead of pushing the button aside.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        m_title.setLayoutParams(params);
        addView(m_title);
    }

    Button getBackButton() {
        return m_backButton;
    }

    void setTitle(CharSequence title) {
        m_title.setText(title);
    }
}
