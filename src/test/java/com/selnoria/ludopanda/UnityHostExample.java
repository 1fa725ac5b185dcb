/*
 * Each input block runs only when its system properties are set, in the order photo, Play
 * Integrity, QR, then web screen, and printUnityMessages prints just the lines a block added by
 * advancing the shared printed index. GameActivity is registered as the package's launcher before
 * any plug-in call, so lookups for the launcher activity resolve to it. The web screen is built
 * from the intent the game started, since Robolectric records started activities without creating
 * them.
 */
package com.selnoria.ludopanda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selnoria.ludopanda.linkqr.LPBrowserQrScanner;
import com.selnoria.ludopanda.webview.LudoPandaWebViewActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does Unity's part on Robolectric, the Android host: a game activity calls each plug-in entry
 * point for the inputs given as system properties (photo, project and hash, qr, url and checkout)
 * and prints what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The game's own activity, which Unity's player activity is on a phone. */
    public static class GameActivity extends Activity {
    }

    /**
     * Index of the next Unity line to print; it only grows, so a later block never reprints an
     * earlier block's lines.
     */
    private int printed;

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        ComponentName launcher = new ComponentName(game, GameActivity.class);
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);

        String photo = System.getProperty("photo");
        if (photo != null) {
            LudoPandaPhotoPicker.pickImage(game, "ProfilePhoto", "OnPhotoSelected", "OnPhotoCancelled", "OnPhotoError");
            // Null when the picker refused to open; no result is then delivered and
            // printUnityMessages waits for an error line or the 10 s deadline.
            ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
            if (picker != null) {
                System.out.println("Picker opened: " + picker.intent.getAction() + " " + picker.intent.getType());
                // What the picker app does: hand the chosen file back as the result.
                shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(photo))));
            }
            printUnityMessages();
        }

        String project = System.getProperty("project");
        String hash = System.getProperty("hash");
        if (project != null && hash != null) {
            // A project value that is not a decimal long throws NumberFormatException and ends the
            // run before the later blocks.
            LudoPandaPlayIntegrityBridge.requestToken(game, Long.parseLong(project), hash, "PlayIntegrityGate");
            printUnityMessages();
        }

        String qr = System.getProperty("qr");
        if (qr != null) {
            // The value is handed on through the camera.frame property; the QR test stores an
            // image file path there.
            System.setProperty("camera.frame", qr);
            LPBrowserQrScanner.start(game, "BrowserLinkQr");
            printUnityMessages();
        }

        String url = System.getProperty("url");
        if (url != null) {
            // A missing checkout property parses as false.
            game.startActivity(new Intent(game, LudoPandaWebViewActivity.class)
                .putExtra(LudoPandaWebViewActivity.EXTRA_URL, url)
                .putExtra(LudoPandaWebViewActivity.EXTRA_CHECKOUT_MODE, Boolean.parseBoolean(System.getProperty("checkout"))));
            Activity screen = Robolectric.buildActivity(LudoPandaWebViewActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
            View root = screen.getWindow().getDecorView();
            // Null when the screen finished without showing a WebView, for example on a refused
            // URL.
            WebView webView = find(root, WebView.class);
            System.out.println("WebView loaded: " + (webView == null ? "nothing" : shadowOf(webView).getLastLoadedUrl()));
            // The first shown TextView in depth-first order is what gets printed as the loading
            // title.
            TextView title = find(root, TextView.class);
            System.out.println("Loading title: " + (title == null ? "none" : title.getText()));
            System.out.println("Finished: " + screen.isFinishing());
        }
    }

    /** Waits for an answer, as work off the main thread (the photo copy) answers there. */
    private void printUnityMessages() {
        List<String> lines = UnityLog.awaitMoreThan(printed);
        for (; printed < lines.size(); printed++) System.out.println("UnitySendMessage " + lines.get(printed));
    }

    /** The first shown view of the type. */
    private static <T extends View> T find(View view, Class<T> type) {
        // A hidden view hides its whole subtree, so returning early skips all its children.
        if (!view.isShown()) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in index order and the first match ends the search.
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
