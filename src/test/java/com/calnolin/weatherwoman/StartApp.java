/*
 * Launches MainActivity once against the stub server, renders the window's decor view into a
 * bitmap and writes it as a PNG, then prints the activity title, the WebView's URL, the ad banner,
 * the SDK's configuration and session, the analytics hits and the requests the stub server saw.
 * Beyond waiting for the SDK session it asserts nothing, so it is a way to look at the started app
 * rather than a check. The try/finally stops the server even when setup, waiting or drawing
 * throws.
 */
package com.calnolin.weatherwoman;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.soldanor.client.android.eventsdk.EventAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/**
 * Starts the app as Android's launcher would, against the stub server: the manifest's application,
 * MainActivity to resumed. Writes a screenshot to the build directory and prints what the screen shows.
 * Run: mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubSettings.startAndPoint();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waiting for the session before drawing and printing means the printed session id is
            // filled in.
            Wait.until(() -> EventAPI.getSessionId() != null);

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the view draws itself into it
            // through the canvas; the NATIVE graphics mode on the class is what makes that drawing
            // give real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(buildDir(), "start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            WebView webView = decor.findViewById(R.id.webViewTS);
            AdView adView = decor.findViewById(R.id.adViewTS);
            System.out.println("Weather Woman started: " + activity.getTitle());
            System.out.println("  screenshot: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
            System.out.println("  WebView URL: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("  ad banner: " + adView.getState() + ", \"" + adView.getBannerText() + "\"");
            System.out.println("  SDK: configured=" + EventAPI.isConfigured() + " org=" + EventAPI.getOrg()
                    + " channel=" + EventAPI.getChannel() + " session=" + EventAPI.getSessionId());
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
                System.out.println("  analytics: " + item.msg);
            }
            System.out.println("  stub server requests: " + server.requests);
        } finally {
            server.stop();
        }
    }

    /** The build directory (target/, or the one -DbuildDir names): where the resource package is. */
    private static File buildDir() throws Exception {
        // Robolectric's test_config.properties on the test classpath names the resource APK; the
        // folder holding that APK is taken as the build directory.
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
