/*
 * Tests LudoPandaWebViewActivity by launching it with URL and checkout-mode extras through an
 * ActivityController, then calling the WebViewClient, WebChromeClient and download listener it
 * installs on its WebView the way WebView would. Helpers walk the decor view tree to find the
 * WebView, shown text and buttons, and nextStarted pops the intents the activity starts, which is
 * how routing to the system, a browser or the game is observed. The cases cover the URL allow
 * list, navigation routing, checkout return pages, popups, downloads, error overlays, the back key
 * and the file chooser with camera capture.
 */
package com.selnoria.ludopanda.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LudoPandaWebViewActivityTest {
    /**
     * Launcher component the relaunch intents are expected to target; registerGame installs it
     * with a MAIN/LAUNCHER filter.
     */
    private static final String GAME = "com.selnoria.ludopanda.GameActivity";

    private ActivityController<LudoPandaWebViewActivity> controller;
    private LudoPandaWebViewActivity activity;

    /**
     * Each call replaces controller and activity, so every helper below acts on the latest screen;
     * the URL may be null.
     */
    private LudoPandaWebViewActivity open(String url, boolean checkout) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .putExtra(LudoPandaWebViewActivity.EXTRA_URL, url)
            .putExtra(LudoPandaWebViewActivity.EXTRA_CHECKOUT_MODE, checkout);
        controller = Robolectric.buildActivity(LudoPandaWebViewActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Collects every match, shown or hidden; shown() and click() check visibility themselves.
     */
    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    private WebView webView() {
        // Throws IndexOutOfBoundsException when the activity refused its URL and built no WebView,
        // which is why the allow-list test counts views instead.
        return views(WebView.class).get(0);
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /**
     * True only for a shown TextView whose text matches exactly, so a hidden overlay's text does
     * not count.
     */
    private boolean shown(String text) {
        for (TextView view : views(TextView.class)) {
            if (view.isShown() && text.equals(view.getText().toString())) return true;
        }
        return false;
    }

    private void click(String label) {
        // The first button with the label must be shown; a missing label is an AssertionError too.
        for (Button button : views(Button.class)) {
            if (label.equals(button.getText().toString())) {
                assertTrue(label + " is shown", button.isShown());
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    private void registerActivity(String name, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The component is added to the shadow package manager with the filter, so intents
        // matching it resolve.
        ComponentName component = new ComponentName(activity.getPackageName(), name);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private void registerGame() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        registerActivity(GAME, launcher);
    }

    private void registerCamera() {
        // Registered before showChooser in both chooser tests, which then expect a camera intent
        // among the initial intents.
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        registerActivity("com.example.Camera", camera);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Error", Map.of(), null);
    }

    private Intent nextStarted() {
        // Pops the queue of started intents, so each call returns the next one and null when none
        // is left.
        return shadow().getNextStartedActivity();
    }

    /** Opens a new window as a page's window.open does, and answers the popup's client. */
    private WebView popup() {
        // The WebChromeClient must accept the window request and put a WebView into the transport
        // before returning, because the test reads it straight back without sending the message.
        WebView.WebViewTransport transport = webView().new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView()).getWebChromeClient().onCreateWindow(webView(), false, true, message));
        return transport.getWebView();
    }

    @Test
    public void opensAllowedPageWithLoadingOverlayAndNewIntents() {
        open("https://pandapay.ludopanda.com/wallet", false);

        assertFalse(activity.isFinishing());
        // An allowed URL is loaded as given, with its page title and the dice loading image shown
        // until onPageFinished.
        assertEquals("https://pandapay.ludopanda.com/wallet", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shown("PandaPay"));
        ImageView dice = views(ImageView.class).get(0);
        assertTrue(dice.isShown());
        // The dice drawable must come from this exact resource id.
        assertEquals(0x7f040018, shadowOf(dice.getDrawable()).getCreatedFromResId());

        client().onPageFinished(webView(), "https://pandapay.ludopanda.com/wallet");
        assertFalse(dice.isShown());

        // A new intent with an allowed URL reloads the same WebView and changes the title by path.
        controller.newIntent(new Intent().putExtra(LudoPandaWebViewActivity.EXTRA_URL,
            "https://profile.ludopanda.com/account/verify"));
        assertEquals("https://profile.ludopanda.com/account/verify", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shown("KYC Verification"));

        controller.newIntent(new Intent().putExtra(LudoPandaWebViewActivity.EXTRA_URL, "https://example.com/"));
        // A new intent with a foreign URL is ignored: the last loaded URL stays the verification
        // page.
        assertEquals("https://profile.ludopanda.com/account/verify", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void allowListClosesOnAnyOtherUrlWithoutWebView() {
        // Each row is a URL and its checkout flag: plain http, the checkout host outside checkout
        // mode, a host that only begins with the allowed domain, and null must all finish without
        // a WebView.
        String[][] refused = {
            { "http://ludopanda.com/", "true" },
            { "https://checkout.paystack.com/abc", "false" },
            { "https://ludopanda.com.evil.example/", "true" },
            { null, "false" },
        };
        for (String[] row : refused) {
            open(row[0], Boolean.parseBoolean(row[1]));
            assertTrue(row[0], activity.isFinishing());
            assertTrue(row[0], views(WebView.class).isEmpty());
        }

        // The same checkout host is allowed once checkout mode is on.
        open("https://checkout.paystack.com/abc", true);
        assertFalse(activity.isFinishing());
        assertTrue(shown("Secure Checkout"));
    }

    @Test
    public void routesNavigationToPageSystemOrGame() {
        open("https://ludopanda.com/", false);
        registerGame();

        // false lets the WebView load the page itself; another subdomain of the allowed domain
        // stays inside and starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(webView(), "https://support.ludopanda.com/help"));
        assertNull(nextStarted());

        // Foreign https pages and mailto, tel and market links go to the system as ACTION_VIEW
        // with the URL as data, while javascript: links start nothing.
        for (String outside : new String[] { "https://example.com/page", "mailto:help@ludopanda.com", "tel:+220123", "market://details?id=x" }) {
            assertTrue(client().shouldOverrideUrlLoading(webView(), outside));
            Intent sent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(outside, sent.getDataString());
        }

        assertTrue(client().shouldOverrideUrlLoading(webView(), "javascript:alert(1)"));
        assertNull(nextStarted());

        // The app's own scheme relaunches the game component with the URI as data and closes the
        // screen.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "ludopanda://payment-complete?provider=wave"));
        Intent game = nextStarted();
        assertEquals(GAME, game.getComponent().getClassName());
        assertEquals("ludopanda://payment-complete?provider=wave", game.getDataString());
        assertTrue(activity.isFinishing());

        open("https://ludopanda.com/", false);
        // Through the request overload, a main-frame return link closes the screen without
        // starting anything.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("ludopanda://return", true)));
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void checkoutReturnPagesRelaunchGameWithReference() {
        String base = "https://auth.ludopanda.com/payments/paystack/verify-deposit.php";
        // The first return page carries both parameters and reference wins; the second has only
        // trxref, which becomes the reference.
        String[][] cases = {
            { base + "?reference=R1&trxref=T1", "ludopanda://payment-complete?provider=paystack&reference=R1" },
            { "https://auth.ludokobo.com/payments/paystack/app-return.php?trxref=T2", "ludopanda://payment-complete?provider=paystack&reference=T2" },
        };
        for (String[] row : cases) {
            open("https://checkout.paystack.com/abc", true);
            registerGame();
            // In checkout mode a foreign bank page stays inside the WebView before the return page
            // is reached.
            assertFalse(client().shouldOverrideUrlLoading(webView(), "https://bank.example/3ds"));
            assertTrue(client().shouldOverrideUrlLoading(webView(), row[0]));
            assertEquals(row[1], nextStarted().getDataString());
            assertTrue(activity.isFinishing());
        }

        open("https://checkout.paystack.com/abc", true);
        registerGame();
        // A return page opened in a popup also relaunches the game, and the main WebView keeps the
        // checkout page.
        WebView popup = popup();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, base + "?reference=R3");
        assertEquals("ludopanda://payment-complete?provider=paystack&reference=R3", nextStarted().getDataString());
        assertEquals("https://checkout.paystack.com/abc", shadowOf(webView()).getLastLoadedUrl());

        open("https://ludopanda.com/", false);
        assertFalse(client().shouldOverrideUrlLoading(webView(), base + "?reference=R1"));
    }

    @Test
    public void intentUriFallsBackToBrowserUrl() {
        open("https://checkout.paystack.com/abc", true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        registerActivity("com.example.Browser", browser);
        // checkActivities(true) makes startActivity throw when nothing resolves; only the https
        // browser is registered, so the app named in the intent cannot be started.
        shadowOf(activity.getApplication()).checkActivities(true);

        String uri = "intent://pay#Intent;scheme=wavepay;package=com.wave.app;"
            + "S.browser_fallback_url=https%3A%2F%2Fpay.wave.com%2Fc%2F1;end";
        assertTrue(client().shouldOverrideUrlLoading(webView(), uri));
        // The expected intent carries the percent-decoded browser_fallback_url as its data.
        assertEquals("https://pay.wave.com/c/1", nextStarted().getDataString());
    }

    @Test
    public void popupsAndDownloadsAreRouted() {
        open("https://ludopanda.com/", false);
        WebView popup = popup();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // A popup heading to an allowed host hands the URL to the main WebView and is destroyed;
        // later events from it start nothing.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://legal.ludopanda.com/terms"));
        assertEquals("https://legal.ludopanda.com/terms", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        popupClient.onPageStarted(popup, "https://example.com/", null);
        assertNull(nextStarted());

        popup = popup();
        // A popup heading to a foreign host opens it outside as a VIEW intent.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://example.com/");
        assertEquals("https://example.com/", nextStarted().getDataString());

        // A download is handed to the system as a VIEW intent for the file's URL.
        shadowOf(webView()).getDownloadListener()
            .onDownloadStart("https://ludopanda.com/receipt.pdf", "agent", "attachment", "application/pdf", 10);
        assertEquals("https://ludopanda.com/receipt.pdf", nextStarted().getDataString());
    }

    @Test
    public void errorOverlayShowsMessageAndButtonsWork() {
        open("https://ludopanda.com/", false);
        // A main-frame network error shows the overlay with the error's description as given, and
        // no browser button outside checkout mode.
        client().onReceivedError(webView(), request("https://ludopanda.com/", true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(shown("Couldn\u2019t open LudoPanda"));
        assertTrue(shown("net::ERR_NAME_NOT_RESOLVED"));
        assertFalse(shown("OPEN IN BROWSER"));

        // TRY AGAIN reloads the page once and hides the overlay's message.
        click("TRY AGAIN");
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertFalse(shown("net::ERR_NAME_NOT_RESOLVED"));

        // A 404 on the main frame leaves the overlay hidden, while a 503 shows the service message
        // and BACK TO GAME closes the screen.
        client().onReceivedHttpError(webView(), request("https://ludopanda.com/", true), status(404));
        assertFalse(shown("Couldn\u2019t open LudoPanda"));
        client().onReceivedHttpError(webView(), request("https://ludopanda.com/", true), status(503));
        assertTrue(shown("The LudoPanda service is temporarily unavailable."));
        click("BACK TO GAME");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkoutErrorsOfferBrowserAndPayoutPagesReturnToWallet() {
        open("https://checkout.paystack.com/abc", true);
        // In checkout mode a 502 offers the browser, and an SSL error, here with null handler and
        // error, replaces the text with the certificate message.
        client().onReceivedHttpError(webView(), request("https://checkout.paystack.com/abc", true), status(502));
        assertTrue(shown("Secure checkout could not load here. Try again or open it in your browser."));
        client().onReceivedSslError(webView(), null, null);
        assertTrue(shown("Secure checkout certificate could not be verified. Open it in your browser or go back."));
        // OPEN IN BROWSER sends the checkout URL out and closes the screen.
        click("OPEN IN BROWSER");
        assertEquals("https://checkout.paystack.com/abc", nextStarted().getDataString());
        assertTrue(activity.isFinishing());

        open("https://pay.ludopanda.com/wallet/payout/setup/42", false);
        assertTrue(shown("Withdrawal Accounts"));
        // On the payout setup page a sub-frame intent link is overridden, while a sub-frame https
        // page from another host is let through.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("intent://x#Intent;end", false)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("https://bank.example/frame", false)));
        client().onReceivedHttpError(webView(), request("https://pay.ludopanda.com/wallet/payout/setup/42", true), status(403));
        // A 403 there asks for a new session from the wallet and offers no TRY AGAIN; back then
        // closes.
        assertTrue(shown("Return to Wallet and open a new secure session."));
        assertFalse(shown("TRY AGAIN"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tryAgainLoadsFirstUrlWhenNothingLoaded() {
        open("https://ludopanda.com/start", false);
        // Loading an empty string makes the last loaded URL empty, so TRY AGAIN is expected to
        // load the first URL instead of reloading.
        webView().loadUrl("");
        client().onReceivedSslError(webView(), null, null);
        assertTrue(shown("This secure page could not be verified."));
        click("TRY AGAIN");
        assertEquals("https://ludopanda.com/start", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void backKeyStepsBackThenClosesAndClosesOnError() {
        open("https://ludopanda.com/", false);
        // With history, back steps the WebView back once and keeps the screen open.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        client().onReceivedHttpError(webView(), request("https://ludopanda.com/", true), status(500));
        // Once the error overlay shows, back closes the screen instead, and the goBack count stays
        // at 1.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    /**
     * Chooser parameters for one image file without capture; createIntent gives a GET_CONTENT
     * intent for images.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    /**
     * Each callback answer in order; a null entry means the page was told the pick was cancelled.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    private Intent showChooser() {
        WebViewProviderStandIn.install();
        ValueCallback<Uri[]> callback = answers::add;
        // onShowFileChooser must accept the request, and the chooser is read from the intent
        // started for a result.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, new Params()));
        return shadow().getNextStartedActivityForResult().intent;
    }

    /** The MediaStore row that the chooser's camera intent writes to. */
    private static Uri cameraRow(Intent chooser) {
        // getParcelableArrayExtra returns Parcelable[], hence the cast; the camera intent is
        // expected first among the initial intents.
        return ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Test
    public void fileChooserReturnsCameraCaptureToPage() {
        open("https://support.ludopanda.com/ticket", false);
        registerCamera();

        Intent chooser = showChooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri row = cameraRow(chooser);
        assertNotNull(row);

        // A successful capture with no result data answers with the camera row.
        shadow().receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertEquals(row, answers.get(0)[0]);

        // Some camera apps also hand the output row back as the result's data.
        chooser = showChooser();
        row = cameraRow(chooser);
        shadow().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals(row, answers.get(1)[0]);
        // A used camera row is kept, so nothing is deleted.
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
    }

    @Test
    public void fileChooserCancelAnswersNullAndPickedFileDropsCameraRow() {
        open("https://support.ludopanda.com/ticket", false);
        registerCamera();

        Intent chooser = showChooser();
        Uri row = cameraRow(chooser);
        shadow().receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancel answers null and deletes the unused camera row.
        assertNull(answers.get(0));
        assertEquals(List.of(row), shadowOf(activity.getContentResolver()).getDeletedUris());

        chooser = showChooser();
        Uri picked = Uri.parse("content://media/picked/7");
        shadow().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);
        // Picking a file answers with its URI and drops the new, unused camera row, making two
        // deletions in all.
        assertEquals(2, shadowOf(activity.getContentResolver()).getDeletedUris().size());
    }
}
