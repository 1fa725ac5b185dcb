/*
 * Shows the app's web pages inside a full-screen WebView activity, opened by an intent that
 * carries an HTTPS URL and an optional checkout flag. onCreate checks the URL against fixed host
 * lists, builds the view tree in code (the WebView under a loading overlay and an error overlay)
 * and configures the WebView with the two client classes; onNewIntent reuses the same activity for
 * a new URL. Navigations mostly pass through routeNavigation, which loads the page in place, hands
 * it to another app, or turns it into a deep link sent to the app's launch activity before this
 * one closes. Shared fields tie the parts together: checkoutMode and initialUrl steer routing,
 * error text and back handling, while fileChooserCallback and pendingCameraUri carry a file upload
 * from onShowFileChooser to onActivityResult.
 */
package com.selnoria.ludopanda.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * One instance shows one page at a time; its state lives in the fields below and changes in
 * onCreate, onNewIntent and the file chooser handlers. Every close path goes through
 * finishWithoutAnimation, so no exit transition plays.
 */
public final class LudoPandaWebViewActivity extends Activity {
    /**
     * Intent extra keys read by extractUrl and extractCheckoutMode; if a caller omits the URL
     * extra, onCreate closes the activity at once.
     */
    public static final String EXTRA_URL = "ludopanda_url";
    public static final String EXTRA_CHECKOUT_MODE = "ludopanda_checkout_mode";
    private static final String TAG = "LudoPandaWebView";
    /**
     * Request code matched in onActivityResult, so only the chooser started by onShowFileChooser
     * feeds the pending upload callback.
     */
    private static final int FILE_CHOOSER_REQUEST = 9042;

    /**
     * Palette for the native overlays and buttons; BG is shared by the root, the WebView and both
     * overlays, so switching between them shows no other color.
     */
    private static final int GOLD = Color.rgb(255, 212, 0);
    private static final int BG = Color.rgb(5, 5, 5);
    private static final int SURFACE = Color.rgb(17, 17, 17);
    private static final int MUTED = Color.rgb(164, 159, 150);

    private WebView webView;
    private FrameLayout loadingOverlay;
    private ImageView loadingDiceImage;
    private TextView loadingTitle;
    private LinearLayout errorOverlay;
    private TextView errorText;
    private Button retryButton;
    private Button browserFallbackButton;

    /**
     * At most one upload is pending: onShowFileChooser answers any earlier callback with null
     * before storing a new one, and clearPendingFileChooser nulls it after delivering results.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * MediaStore row created before the camera runs; it is deleted unless it ends up in the
     * results handed back to the page.
     */
    private Uri pendingCameraUri;
    /**
     * The URL the activity was opened with, replaced by onNewIntent; payout checks, retry and
     * browser fallback read it rather than the page currently shown.
     */
    private String initialUrl;
    /**
     * Widens the allowed hosts and routing rules to payment provider pages; read by routing, error
     * text, the third-party cookie policy and the fallback button.
     */
    private boolean checkoutMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here: the title feature must be requested before any content is set, and
        // checkoutMode and initialUrl must be set before buildUi and configureWebView, which read
        // them for the loader title, the fallback button and the cookie policy.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            configureWindow();

            checkoutMode = extractCheckoutMode(getIntent());
            initialUrl = extractUrl(getIntent());
            // A missing, non-HTTPS or unknown-host URL closes the activity before any view is
            // built, so webView stays null on that path.
            if (!isAllowedInitialUrl(initialUrl, checkoutMode)) {
                Log.e(TAG, "Blocked or missing initial URL.");
                finishWithoutAnimation();
                return;
            }

            buildUi();
            configureWebView(webView);
            loadInternal(initialUrl);
            overridePendingTransition(0, 0);
        } catch (Throwable t) {
            Log.e(TAG, "WebView Activity failed to initialize", t);
            openExternalSafely(initialUrl);
            finishWithoutAnimation();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the URL now being shown.
        setIntent(intent);

        boolean newCheckoutMode = extractCheckoutMode(intent);
        String url = extractUrl(intent);
        // An invalid new URL leaves the current page, the mode and initialUrl untouched.
        if (!isAllowedInitialUrl(url, newCheckoutMode)) {
            Log.w(TAG, "Ignored invalid new WebView URL.");
            return;
        }

        // The mode is updated before loading because loadInternal rechecks the URL against it; the
        // third-party cookie policy set in configureWebView is not recomputed here.
        checkoutMode = newCheckoutMode;

        initialUrl = url;
        // webView is null if onCreate returned early or after onDestroy; the error overlay is
        // hidden first so the new load starts on the loading overlay.
        if (webView != null) {
            hideError();
            loadInternal(url);
        }
    }

    /**
     * Paints the system bars black to match the dark background; the navigation divider color
     * setter exists only from API 28 (P).
     */
    private void configureWindow() {
        Window w = getWindow();
        w.setStatusBarColor(Color.BLACK);
        w.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            w.setNavigationBarDividerColor(Color.BLACK);
        }
    }

    /**
     * Three full-size children of one FrameLayout, stacked in the order they are added: the
     * WebView at the bottom, the loading overlay above it, and the error overlay on top, which
     * starts out gone.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        webView = new WebView(this);
        webView.setBackgroundColor(BG);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        loadingOverlay = buildLoadingOverlay();
        root.addView(loadingOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        errorOverlay = buildErrorOverlay();
        errorOverlay.setVisibility(View.GONE);
        root.addView(errorOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);
    }

    /**
     * Builds the centered loader: a spinning dice image if that drawable is packaged, otherwise an
     * indeterminate ProgressBar, then a title naming the page and a fixed subtitle.
     */
    private FrameLayout buildLoadingOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(BG);
        // Clickable so touches don't reach the WebView underneath while loading.
        overlay.setClickable(true);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(28), dp(28), dp(28), dp(28));

        // The drawable is looked up by name at runtime; getIdentifier returns 0 when it is absent,
        // which picks the ProgressBar branch and leaves loadingDiceImage null, so the dice
        // animation methods do nothing.
        int resourceId = getResources().getIdentifier("lp_loader_dice", "drawable", getPackageName());
        if (resourceId != 0) {
            loadingDiceImage = new ImageView(this);
            loadingDiceImage.setImageResource(resourceId);
            loadingDiceImage.setAdjustViewBounds(true);
            loadingDiceImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams diceParams = new LinearLayout.LayoutParams(dp(72), dp(72));
            diceParams.gravity = Gravity.CENTER_HORIZONTAL;
            diceParams.bottomMargin = dp(15);
            box.addView(loadingDiceImage, diceParams);
        } else {
            loadingDiceImage = null;
            Log.e(TAG, "WebView loader drawable lp_loader_dice was not packaged.");
            ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminate(true);
            box.addView(progress);
        }

        loadingTitle = new TextView(this);
        // initialUrl is already set when buildUi runs, so the first title reflects the URL being
        // opened.
        loadingTitle.setText(resolveLoadingPageName(initialUrl));
        loadingTitle.setTextColor(Color.WHITE);
        loadingTitle.setTextSize(19);
        loadingTitle.setGravity(Gravity.CENTER);

        TextView subtitle = new TextView(this);
        subtitle.setText("Loading securely...");
        subtitle.setTextColor(MUTED);
        subtitle.setTextSize(12);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(7), 0, 0);

        // Fixed text width, clamped between 220dp and 320dp, with up to two lines.
        int overlayWidth = getResources().getDisplayMetrics().widthPixels;
        // Example at 1080px wide and density 3: dp(320)=960, dp(220)=660 and 1080-144=936, so the
        // width is min(960, max(660, 936)) = 936px. On a 600px-wide screen at the same density,
        // the 220dp floor gives 660px.
        int titleWidth = Math.min(dp(320), Math.max(dp(220), overlayWidth - dp(48)));
        loadingTitle.setSingleLine(false);
        loadingTitle.setMaxLines(2);
        loadingTitle.setHorizontallyScrolling(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;

        subtitle.setSingleLine(false);
        subtitle.setMaxLines(2);
        subtitle.setHorizontallyScrolling(false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.gravity = Gravity.CENTER_HORIZONTAL;

        // The minimum width keeps the box at least as wide as the text column when the dice or
        // spinner is narrower.
        box.setMinimumWidth(titleWidth);
        box.addView(loadingTitle, titleParams);
        box.addView(subtitle, subtitleParams);

        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        boxParams.gravity = Gravity.CENTER;
        overlay.addView(box, boxParams);

        return overlay;
    }

    /**
     * Builds the error screen: a heading, a message that showError replaces, and three buttons.
     * showError recomputes the visibility of the retry and browser buttons each time it runs.
     */
    private LinearLayout buildErrorOverlay() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(30), dp(30), dp(30), dp(30));
        box.setBackgroundColor(BG);
        // Clickable for the same reason as the loading overlay: taps must not fall through to the
        // page behind.
        box.setClickable(true);

        TextView title = new TextView(this);
        title.setText("Couldn\u2019t open LudoPanda");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        errorText = new TextView(this);
        errorText.setText("Check your connection and try again.");
        errorText.setTextColor(MUTED);
        errorText.setTextSize(12);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dp(9), 0, dp(20));
        box.addView(errorText);

        retryButton = buildButton("TRY AGAIN", true);
        // Retry hides the error and shows the loader at once. If the WebView reports no URL,
        // reload has nothing to repeat, so initialUrl is loaded again through the allow-list
        // check.
        retryButton.setOnClickListener(v -> {
            hideError();
            showLoading();
            if (webView != null) {
                if (webView.getUrl() == null || webView.getUrl().trim().isEmpty()) {
                    loadInternal(initialUrl);
                } else {
                    webView.reload();
                }
            }
        });
        // All three buttons share one params object: 50dp tall, 10dp top margin, and as wide as
        // the smaller of 360dp and the screen width minus 48dp; at 1080px and density 3 that is
        // min(1080, 936) = 936px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            Math.min(dp(360), getResources().getDisplayMetrics().widthPixels - dp(48)),
            dp(50)
        );
        params.topMargin = dp(10);

        browserFallbackButton = buildButton("OPEN IN BROWSER", false);
        // Shown only for checkout sessions, matching its handler, which returns at once outside
        // checkout mode.
        browserFallbackButton.setVisibility(checkoutMode ? View.VISIBLE : View.GONE);
        browserFallbackButton.setOnClickListener(v -> openCheckoutInBrowserAndClose());

        Button backButton = buildButton("BACK TO GAME", false);
        backButton.setOnClickListener(v -> finishWithoutAnimation());

        box.addView(retryButton, params);
        box.addView(browserFallbackButton, params);
        box.addView(backButton, params);
        return box;
    }

    /**
     * Primary buttons get a gold fill with dark text; the others get a dark fill, a 1dp grey
     * stroke and white text. All use a 14dp corner radius and keep the label's case as given.
     */
    private Button buildButton(final String labelText, final boolean primary) {
        Button button = new Button(this);
        button.setText(labelText);
        button.setTextSize(11);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(14));
        if (primary) {
            background.setColor(GOLD);
            button.setTextColor(Color.rgb(9, 9, 9));
        } else {
            background.setColor(SURFACE);
            background.setStroke(dp(1), Color.rgb(45, 45, 45));
            button.setTextColor(Color.WHITE);
        }
        button.setBackground(background);
        return button;
    }

    /**
     * Applies settings, user agent, cookie policy, clients and the download handler; called once
     * from onCreate after buildUi has created the WebView.
     */
    private void configureWebView(WebView target) {
        WebSettings settings = target.getSettings();
        // JavaScript and DOM storage are on for the hosted pages; file access, saved form data,
        // geolocation, zoom and mixed content are off, and media playback needs a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setTextZoom(100);
        // Multiple windows are supported so that window-opening links reach
        // LudoPandaChromeClient.onCreateWindow, while window.open calls may not open windows
        // automatically.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The Safe Browsing setter exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        // Appends a marker to the platform user agent, letting the served pages detect this in-app
        // view; a null default becomes an empty prefix.
        String existingUserAgent = settings.getUserAgentString();
        settings.setUserAgentString(
            (existingUserAgent == null ? "" : existingUserAgent) + " LudoPandaInAppWebView/Stage1"
        );

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed only in checkout mode; the choice is fixed when the
        // WebView is configured.
        cookieManager.setAcceptThirdPartyCookies(target, checkoutMode);

        target.setWebViewClient(new LudoPandaWebViewClient());
        target.setWebChromeClient(new LudoPandaChromeClient());
        // Downloads are never handled in-app: the URL goes to an external viewer, and nothing
        // happens if no app can take it.
        target.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                openExternalSafely(url);
            }
        });
    }

    /**
     * Routes page navigations, drives the loading and error overlays from page events, and refuses
     * certificate errors.
     */
    private final class LudoPandaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null) return true;
            if (isHostedPayoutPage(initialUrl) && !request.isForMainFrame()) {
                return !"https".equals(lower(request.getUrl().getScheme()));
            }
            return routeNavigation(request.getUrl());
        }

        /**
         * Older platform versions call only this String overload, since the request overload was
         * added in API 24, so it routes the same way but without the payout subframe rule.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) return true;
            return routeNavigation(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            updateLoadingPageName(url);
            showLoading();
            hideError();
            Log.d(TAG, "DIAG_PAGE_STARTED");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoading();
            Log.d(TAG, "DIAG_PAGE_FINISHED");
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request != null && request.isForMainFrame()) {
                CharSequence description = error == null ? null : error.getDescription();
                showError(description == null ? "Check your connection and try again." : description.toString());
            }
            Log.e(TAG, "DIAG_NETWORK_ERROR mainFrame=" + (request != null && request.isForMainFrame())
                + " code=" + (error == null ? -1 : error.getErrorCode())
                + " description=" + (error == null ? "unknown" : error.getDescription()));
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request != null && request.isForMainFrame() && response != null
                && isHostedPayoutPage(initialUrl) && response.getStatusCode() >= 400) {
                showError("Return to Wallet and open a new secure session.");
            } else if (request != null && request.isForMainFrame() && response != null && response.getStatusCode() >= 500) {
                showError(checkoutMode
                    ? "Secure checkout could not load here. Try again or open it in your browser."
                    : "The LudoPanda service is temporarily unavailable.");
            }
            Log.e(TAG, "DIAG_HTTP_ERROR mainFrame=" + (request != null && request.isForMainFrame())
                + " status=" + (response == null ? -1 : response.getStatusCode()));
            super.onReceivedHttpError(view, request, response);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(TAG, "DIAG_SSL_ERROR");
            if (handler != null) handler.cancel();
            showError(checkoutMode
                ? "Secure checkout certificate could not be verified. Open it in your browser or go back."
                : "This secure page could not be verified.");
        }
    }

    /**
     * Turns window requests into routed navigations and file upload requests into a system
     * chooser.
     */
    private final class LudoPandaChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView popup = new WebView(LudoPandaWebViewActivity.this);
            popup.setWebViewClient(new WebViewClient() {
                // Several callbacks can report the same first URL; this flag makes handlePopup act
                // only once per popup.
                private boolean handled;

                private void handlePopup(String url) {
                    // Null or blank URLs return before handled is set, so a later callback with
                    // the real URL still counts.
                    if (handled || url == null || url.trim().isEmpty()) return;
                    handled = true;
                    Uri uri = Uri.parse(url);
                    String scheme = lower(uri.getScheme());
                    String host = lower(uri.getHost());
                    // HTTPS targets load in the main WebView when the host is internal, or for any
                    // host in checkout mode, unless routeNavigation handles them (payment return
                    // pages). All other schemes except ludopanda go to the system.
                    if ("https".equals(scheme) && (isInternalHost(host) || checkoutMode)) {
                        if (!routeNavigation(uri) && webView != null) webView.loadUrl(url);
                    } else if ("ludopanda".equals(scheme)) {
                        routeNavigation(uri);
                    } else if (checkoutMode && isSafeProviderAppScheme(scheme)) {
                        openExternalSafely(url);
                    } else {
                        openExternalSafely(url);
                    }
                    // The popup is stopped and destroyed right after routing, with errors ignored;
                    // all later callbacks return at the handled check.
                    try { popup.stopLoading(); } catch (Throwable ignored) {}
                    try { popup.destroy(); } catch (Throwable ignored) {}
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request != null && request.getUrl() != null) handlePopup(request.getUrl().toString());
                    return true;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handlePopup(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The popup is only a carrier: its first navigation is routed
                    // and the popup is then discarded.
                    handlePopup(url);
                }
            });

            // resultMsg carries the transport that hands the new WebView back; sending it lets
            // WebView start the window's load in the popup.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            // True tells WebView that a window was created for the request.
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any earlier callback is answered with null before it is replaced, which also deletes
            // a camera row it may have left.
            clearPendingFileChooser(null);
            fileChooserCallback = filePathCallback;

            Intent chooserIntent;
            try {
                // createIntent builds a picker from the page's accept types; if it throws, a
                // generic openable-content picker for any type is used instead.
                chooserIntent = fileChooserParams.createIntent();
            } catch (Throwable t) {
                chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                chooserIntent.setType("*/*");
            }

            try {
                Intent chooser = Intent.createChooser(chooserIntent, "Choose file");
                // When the page accepts images, a camera capture intent is offered next to the
                // picker as an extra initial choice.
                Intent camera = buildCameraIntentIfUseful(fileChooserParams);
                if (camera != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
                startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "File chooser unavailable", t);
                clearPendingFileChooser(null);
                return false;
            }
        }
    }

    /**
     * Prepares a camera intent that writes into a new MediaStore image row, recorded in
     * pendingCameraUri; on any failure the row is deleted and null returned, so only the picker is
     * offered.
     */
    private Intent buildCameraIntentIfUseful(WebChromeClient.FileChooserParams params) {
        if (!acceptsImage(params)) return null;
        try {
            ContentValues values = new ContentValues();
            // The display name is made unique with the current time in milliseconds, for example
            // ludopanda-upload-<millis>.jpg.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "ludopanda-upload-" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            pendingCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (pendingCameraUri == null) return null;

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // The camera app needs write access to the row's URI; read access is granted too.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // No camera app resolves, so the unused row is removed before returning null.
            if (cameraIntent.resolveActivity(getPackageManager()) == null) {
                deletePendingCameraUri();
                return null;
            }
            return cameraIntent;
        } catch (Throwable t) {
            Log.w(TAG, "Camera chooser unavailable", t);
            deletePendingCameraUri();
            return null;
        }
    }

    private static boolean acceptsImage(WebChromeClient.FileChooserParams params) {
        if (params == null) return false;
        if (params.isCaptureEnabled()) return true;
        String[] acceptTypes = params.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) return false;
        for (String type : acceptTypes) {
            String normalized = lower(type);
            if (normalized.startsWith("image/") || normalized.contains("image") || "*/*".equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides each navigation: false lets the WebView load it in place; true means it was handled
     * here (closed, passed back or opened externally) or blocked. Checks run in order, and the
     * payment-callback check must stay ahead of the internal-host check, because the auth hosts
     * are internal and would otherwise just load.
     */
    private boolean routeNavigation(final Uri uri) {
        // A null URI is treated as blocked.
        if (uri == null) return true;

        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());

        // The app's own scheme never loads in the WebView: host "return" just closes, and anything
        // else is passed back as a deep link, which also closes this activity.
        if ("ludopanda".equals(scheme)) {
            if ("return".equals(host)) {
                Log.i(TAG, "Return to game requested");
                finishWithoutAnimation();
            } else {
                // Other ludopanda:// deep links, for example
                // ludopanda://payment-complete, are handed back to the game.
                returnDeepLinkToUnity(uri);
            }
            return true;
        }

        // In checkout mode, intercept the Paystack callback or app-return
        // bridge and signal the game directly.
        if (checkoutMode
            && "https".equals(scheme)
            && ("auth.ludopanda.com".equals(host) || "auth.ludokobo.com".equals(host))
            && ("/payments/paystack/verify-deposit.php".equals(uri.getPath())
                || "/payments/paystack/app-return.php".equals(uri.getPath()))) {
            // The reference query parameter wins when non-blank; otherwise trxref is used, which
            // may be null. For ?trxref=abc the signal carries reference=abc; with neither
            // parameter it carries no reference.
            String reference;
            String queryReference = uri.getQueryParameter("reference");
            if (queryReference != null && !queryReference.trim().isEmpty()) reference = queryReference;
            else reference = uri.getQueryParameter("trxref");
            returnPaymentSignalToUnity(true, "paystack", reference);
            return true;
        }

        // Internal hosts load in place in either mode; in checkout mode the next check widens this
        // to any HTTPS host.
        if ("https".equals(scheme) && isInternalHost(host)) {
            return false;
        }

        if (checkoutMode && "https".equals(scheme)) {
            // While checkout is open, any HTTPS navigation stays inside this WebView.
            return false;
        }

        // intent: URIs are launched through openIntentUriSafely in either mode.
        if ("intent".equals(scheme)) {
            openIntentUriSafely(uri.toString());
            return true;
        }

        if (checkoutMode && isSafeProviderAppScheme(scheme)) {
            // In checkout mode, non-web provider app schemes are handed to the system.
            openExternalSafely(uri.toString());
            return true;
        }

        // Outside checkout mode, web links to other hosts and mail, phone and store links open
        // externally; any other scheme is logged and blocked.
        if ("http".equals(scheme) || "https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme) || "market".equals(scheme)) {
            openExternalSafely(uri.toString());
            return true;
        }

        Log.w(TAG, "Blocked unsupported scheme: " + scheme);
        return true;
    }

    private void returnPaymentSignalToUnity(boolean successFlow, String provider, String reference) {
        Uri.Builder builder = new Uri.Builder()
            .scheme("ludopanda")
            .authority(successFlow ? "payment-complete" : "payment-cancelled");
        if (provider != null && !provider.trim().isEmpty()) {
            builder.appendQueryParameter("provider", provider.trim());
        }
        if (reference != null && !reference.trim().isEmpty()) {
            builder.appendQueryParameter("reference", reference.trim());
        }
        returnDeepLinkToUnity(builder.build());
    }

    /**
     * Any non-empty scheme other than http, https, javascript, file, content,
     * data, about and the app's own ludopanda scheme.
     */
    private static boolean isSafeProviderAppScheme(final String scheme) {
        // lower maps null to an empty string, so a null scheme fails the emptiness check.
        String value = lower(scheme);
        return !value.isEmpty()
            && !"http".equals(value)
            && !"https".equals(value)
            && !"javascript".equals(value)
            && !"file".equals(value)
            && !"content".equals(value)
            && !"data".equals(value)
            && !"about".equals(value)
            && !"ludopanda".equals(value);
    }

    /**
     * Hands a deep link to this package's launch activity as an ACTION_VIEW intent. CLEAR_TOP with
     * SINGLE_TOP lets a running instance of that activity receive it through onNewIntent instead
     * of a new copy being stacked. The finally block closes this activity whether the launch
     * worked or failed.
     */
    private void returnDeepLinkToUnity(final Uri uri) {
        if (uri == null) return;
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                Log.w(TAG, "Could not resolve LudoPanda launch Activity.");
                finishWithoutAnimation();
                return;
            }

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to return deep link to Unity", t);
        } finally {
            finishWithoutAnimation();
        }
    }


    /**
     * Parses an intent: URI and launches it only as a browsable intent; component and selector are
     * cleared so the target is chosen by action, data and category, not by a class named in the
     * URI.
     */
    private void openIntentUriSafely(final String uriText) {
        if (uriText == null || uriText.trim().isEmpty()) return;
        try {
            Intent intent = Intent.parseUri(uriText.trim(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can handle checkout intent.", e);
            try {
                Intent parsed = Intent.parseUri(uriText.trim(), Intent.URI_INTENT_SCHEME);
                String fallback = parsed.getStringExtra("browser_fallback_url");
                if (fallback != null && fallback.startsWith("https://")) openExternalSafely(fallback);
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Log.e(TAG, "Checkout intent launch failed", t);
        }
    }

    /**
     * Opens the page now shown, or initialUrl when the current URL is missing or not HTTPS, in an
     * external browser and closes this activity; ignored outside checkout mode.
     */
    private void openCheckoutInBrowserAndClose() {
        if (!checkoutMode) return;
        String current = null;
        try { if (webView != null) current = webView.getUrl(); } catch (Throwable ignored) {}
        if (current == null || current.trim().isEmpty() || !current.startsWith("https://")) current = initialUrl;
        openExternalSafely(current);
        finishWithoutAnimation();
    }

    /**
     * Sends a URL to whatever app handles ACTION_VIEW in the BROWSABLE category; blank input is
     * ignored, and a missing handler or launch error is only logged.
     */
    private void openExternalSafely(final String url) {
        if (url == null || url.trim().isEmpty()) return;
        try {
            Uri uri = Uri.parse(url.trim());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No external handler for URL", e);
        } catch (Throwable t) {
            Log.e(TAG, "External URL launch failed", t);
        }
    }

    /**
     * Applies the same allow-list check as onCreate, using the current checkoutMode; the title and
     * loader are set before loadUrl so they show from the start of the load.
     */
    private void loadInternal(final String url) {
        boolean allowed = isAllowedInitialUrl(url, checkoutMode);
        Log.d(TAG, "DIAG_LOAD_CHECK webViewNull=" + (webView == null) + " allowed=" + allowed);
        if (webView != null && allowed) {
            updateLoadingPageName(url);
            showLoading();
            Log.d(TAG, "DIAG_LOAD_URL_CALL");
            webView.loadUrl(url.trim());
        } else {
            Log.e(TAG, "DIAG_LOAD_ABORTED");
        }
    }

    /**
     * A null intent gives null, which the allow-list check rejects.
     */
    private static String extractUrl(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_URL);
    }

    /**
     * A missing extra or null intent means normal, non-checkout mode.
     */
    private static boolean extractCheckoutMode(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_CHECKOUT_MODE, false);
    }


    private static boolean isAllowedInitialUrl(final String url, final boolean allowProviderCheckout) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url.trim());
            String scheme = lower(uri.getScheme());
            String host = lower(uri.getHost());
            if (!"https".equals(scheme)) return false;
            return isInternalHost(host) || (allowProviderCheckout && isCheckoutProviderHost(host));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Exact host matches only; subdomains of these hosts are not accepted.
     */
    private static boolean isCheckoutProviderHost(final String host) {
        return "checkout.paystack.com".equals(host)
            || "checkout.modempay.com".equals(host)
            || "test.checkout.modempay.com".equals(host)
            || "pay.wave.com".equals(host);
    }


    /**
     * True for the payments host with a payout setup or confirm path. Callers pass initialUrl, so
     * back handling and error text follow the URL the activity was opened with, not later
     * navigation.
     */
    private static boolean isHostedPayoutPage(final String url) {
        if (url == null) return false;
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath();
        return "pay.ludopanda.com".equals(lower(parsed.getHost()))
            && path != null
            && (path.startsWith("/wallet/payout/setup/") || path.startsWith("/wallet/payout/confirm/"));
    }

    /**
     * Exact, lowercase host names; any host outside this list, including an unlisted subdomain, is
     * not internal.
     */
    private static boolean isInternalHost(final String host) {
        return "support.ludopanda.com".equals(host)
            || "responsible.ludopanda.com".equals(host)
            || "pandapay.ludopanda.com".equals(host)
            || "pandashop.ludopanda.com".equals(host)
            || "legal.ludopanda.com".equals(host)
            || "profile.ludopanda.com".equals(host)
            || "pay.ludopanda.com".equals(host)
            || "ludopanda.com".equals(host)
            || "www.ludopanda.com".equals(host)
            || "auth.ludopanda.com".equals(host)
            || "auth.ludokobo.com".equals(host);
    }

    /**
     * Normalizer used for every scheme, host and path comparison: null becomes an empty string, so
     * the equals and contains checks never see null.
     */
    private static String lower(final String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Maps a URL to the loader title: host checks come first, then pages on the auth hosts by
     * path, and anything unmatched or unparsable falls back to the default name. Example: an auth
     * host with path /contest-center and view=prize gives Prize Tiers; with no view, lower(null)
     * is empty and the result is Leaderboard.
     */
    private static String resolveLoadingPageName(final String url) {
        if (url == null || url.trim().isEmpty()) return "LudoPanda";
        try {
            Uri uri = Uri.parse(url.trim());
            String host = lower(uri.getHost());
            String path = lower(uri.getPath());

            if ("pandapay.ludopanda.com".equals(host)) return "PandaPay";
            if ("pandashop.ludopanda.com".equals(host)) return "PandaShop";
            if ("support.ludopanda.com".equals(host)) return "Support Center";
            if ("responsible.ludopanda.com".equals(host)) return "Responsible Play";
            if ("legal.ludopanda.com".equals(host)) return "Legal Center";
            // On the profile host, a path containing kyc, verify or verification names the KYC
            // page; any other path gives Profile.
            if ("profile.ludopanda.com".equals(host)) return path.contains("kyc") || path.contains("verify") || path.contains("verification") ? "KYC Verification" : "Profile";
            if ("pay.ludopanda.com".equals(host)) {
                if (path.contains("/wallet/payout/setup")) return "Withdrawal Accounts";
                if (path.contains("/wallet/payout/confirm")) return "Account Confirmation";
                return "Secure Payment";
            }
            if ("checkout.paystack.com".equals(host)
                || "checkout.modempay.com".equals(host)
                || "test.checkout.modempay.com".equals(host)
                || "pay.wave.com".equals(host)) return "Secure Checkout";
            if ("auth.ludopanda.com".equals(host) || "auth.ludokobo.com".equals(host)) {
                if (path.contains("/contest-center")) {
                    String view = lower(uri.getQueryParameter("view"));
                    return "tiers".equals(view) || "prize".equals(view) || "prize_tiers".equals(view)
                        ? "Prize Tiers" : "Leaderboard";
                }
                if (path.contains("pandapay")) return "PandaPay";
                if (path.contains("pandashop")) return "PandaShop";
                if (path.contains("payout/setup")) return "Withdrawal Accounts";
                if (path.contains("payout/confirm")) return "Account Confirmation";
            }
        } catch (Throwable ignored) {
        }
        return "LudoPanda";
    }

    /**
     * Guarded because the title view exists only after buildUi.
     */
    private void updateLoadingPageName(final String url) {
        if (loadingTitle != null) loadingTitle.setText(resolveLoadingPageName(url));
    }

    /**
     * Restarts the spin from zero each time, since showLoading can run twice for one load (from
     * loadInternal and from onPageStarted). One full turn about the image center takes 850 ms and
     * repeats until stopLoadingDice clears it.
     */
    private void startLoadingDice() {
        if (loadingDiceImage == null) return;
        loadingDiceImage.clearAnimation();
        loadingDiceImage.setRotation(0f);
        RotateAnimation rotation = new RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        );
        rotation.setDuration(850L);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        loadingDiceImage.startAnimation(rotation);
    }

    private void stopLoadingDice() {
        if (loadingDiceImage == null) return;
        loadingDiceImage.clearAnimation();
        loadingDiceImage.setRotation(0f);
    }

    private void showLoading() {
        if (loadingOverlay != null) {
            // bringToFront keeps the loader above the WebView even when the error overlay was
            // raised last.
            loadingOverlay.bringToFront();
            loadingOverlay.setVisibility(View.VISIBLE);
            startLoadingDice();
        }
    }

    private void hideLoading() {
        // The dice is stopped before the overlay is hidden, so no animation keeps running on a
        // gone view.
        stopLoadingDice();
        if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the error screen above everything and hides the loader. On a hosted payout page, retry
     * and browser fallback are hidden and the text is always the return-to-wallet message;
     * elsewhere retry shows, fallback shows only in checkout mode, and a blank reason becomes the
     * default connection message.
     */
    private void showError(final String reason) {
        hideLoading();
        boolean payoutPage = isHostedPayoutPage(initialUrl);
        if (retryButton != null) retryButton.setVisibility(payoutPage ? View.GONE : View.VISIBLE);
        if (browserFallbackButton != null) browserFallbackButton.setVisibility(payoutPage ? View.GONE : (checkoutMode ? View.VISIBLE : View.GONE));
        if (errorText != null) {
            String generic = reason == null || reason.trim().isEmpty()
                ? "Check your connection and try again." : reason.trim();
            errorText.setText(payoutPage
                ? "Return to Wallet and open a new secure session." : generic);
        }
        if (errorOverlay != null) {
            errorOverlay.bringToFront();
            errorOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels, rounded and never below 1. At density 2.75, dp(28) = round(77.0) =
     * 77px, while dp(0) returns 1.
     */
    private int dp(final int value) {
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }

    /**
     * Back closes directly on hosted payout pages and while the error screen is visible; otherwise
     * it steps back through page history and closes when none is left.
     */
    @Override
    public void onBackPressed() {
        if (isHostedPayoutPage(initialUrl)) {
            // Hosted payout pages close straight back to the game.
            finishWithoutAnimation();
            return;
        }
        if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
            finishWithoutAnimation();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finishWithoutAnimation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, or arriving with no pending callback, are ignored.
        if (requestCode != FILE_CHOOSER_REQUEST || fileChooserCallback == null) return;

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // Data from the picker means a file was chosen, so the unused camera row is dropped,
            // unless the data is that row, as some camera apps return it.
            // With no data but a pending row, the result is taken as a camera capture and the row
            // URI is returned. RESULT_OK with neither returns null.
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                if (pendingCameraUri == null || !pendingCameraUri.equals(data.getData())) deletePendingCameraUri();
            } else if (pendingCameraUri != null) {
                results = new Uri[] { pendingCameraUri };
            }
        } else {
            // Cancelled or failed: the camera row is dropped and the page receives null.
            deletePendingCameraUri();
        }
        clearPendingFileChooser(results);
    }

    /**
     * Answers the stored callback, if any, and clears it. Null results mean nothing was picked, so
     * any camera row is deleted; non-null results keep the row, since the page may now read the
     * captured photo, and only the reference is cleared.
     */
    private void clearPendingFileChooser(Uri[] results) {
        if (fileChooserCallback != null) {
            try { fileChooserCallback.onReceiveValue(results); } catch (Throwable ignored) {}
        }
        fileChooserCallback = null;
        if (results == null) deletePendingCameraUri();
        else pendingCameraUri = null;
    }

    /**
     * Deletes the pre-created MediaStore row and forgets it; a delete failure is ignored and the
     * reference is cleared anyway.
     */
    private void deletePendingCameraUri() {
        if (pendingCameraUri == null) return;
        try { getContentResolver().delete(pendingCameraUri, null, null); } catch (Throwable ignored) {}
        pendingCameraUri = null;
    }

    @Override
    protected void onPause() {
        // The WebView is paused along with the activity and resumed with it in onResume.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // A pending upload is answered with null and its camera row deleted before teardown. The
        // WebView is then stopped, blanked, emptied and destroyed, each step guarded, and nulled
        // so later calls that check webView do nothing.
        clearPendingFileChooser(null);
        if (webView != null) {
            try { webView.stopLoading(); } catch (Throwable ignored) {}
            try { webView.loadUrl("about:blank"); } catch (Throwable ignored) {}
            try { webView.removeAllViews(); } catch (Throwable ignored) {}
            try { webView.destroy(); } catch (Throwable ignored) {}
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * overridePendingTransition(0, 0) right after finish suppresses the exit animation; both calls
     * swallow errors, so closing never throws.
     */
    private void finishWithoutAnimation() {
        try { finish(); } catch (Throwable ignored) {}
        try { overridePendingTransition(0, 0); } catch (Throwable ignored) {}
    }
}
