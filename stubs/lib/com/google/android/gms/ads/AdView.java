// Stand-in for Google Mobile Ads' AdView (an ad service that can't be had here): inflatable from a layout; once
// loaded it shows a plain placeholder banner ("Test Ad" when the request names the emulator as test device).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private static final String TAG = "Ads";

    private String m_state = "idle";
    private TextView m_banner;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (m_banner == null) {
            m_banner = new TextView(getContext());
            m_banner.setGravity(Gravity.CENTER);
            m_banner.setBackgroundColor(Color.rgb(255, 193, 7));
            m_banner.setTextColor(Color.BLACK);
            addView(m_banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        m_banner.setText(request.isTestDevice(AdRequest.DEVICE_ID_EMULATOR) ? "Test Ad" : "Ad");
        setState("loaded");
    }

    public void pause() {
        setState("paused");
    }

    public void resume() {
        setState("loaded");
    }

    public void destroy() {
        removeAllViews();
        m_banner = null;
        setState("destroyed");
    }

    /** The banner's state: idle, loaded, paused or destroyed. */
    public String getState() {
        return m_state;
    }

    public CharSequence getBannerText() {
        return m_banner == null ? null : m_banner.getText();
    }

    private void setState(String state) {
        m_state = state;
        Log.i(TAG, "ad " + state);
    }
}
