// Stand-in for the device's WebView provider (the Chromium WebView app), which Robolectric lacks:
// only its statics' parseFileChooserResult, which WebChromeClient.FileChooserParams.parseResult
// calls. It answers the picked Uris of an OK result, and null otherwise.
package com.selnoria.ludopanda.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {}

    /**
     * Swaps WebViewFactory's cached provider, through reflection, for two proxies, so
     * FileChooserParams.parseResult reaches parse below; the static field keeps them until
     * something else sets it.
     */
    static void install() {
        // Every Statics method other than parseFileChooserResult returns null from this proxy.
        Object statics = Proxy.newProxyInstance(
            WebViewFactoryProvider.Statics.class.getClassLoader(),
            new Class<?>[] { WebViewFactoryProvider.Statics.class },
            (proxy, method, args) -> "parseFileChooserResult".equals(method.getName())
                ? parse((Integer) args[0], (Intent) args[1]) : null);
        // getStatics always hands out the same statics proxy, and every other provider method
        // returns null.
        Object provider = Proxy.newProxyInstance(
            WebViewFactoryProvider.class.getClassLoader(),
            new Class<?>[] { WebViewFactoryProvider.class },
            (proxy, method, args) -> "getStatics".equals(method.getName()) ? statics : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    /**
     * A picked single Uri wins over ClipData: RESULT_OK with getData set gives a one-element
     * array, while RESULT_CANCELED gives null whatever the Intent holds.
     */
    private static Uri[] parse(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getData() != null) return new Uri[] { data.getData() };
        ClipData clip = data.getClipData();
        if (clip == null) return null;
        Uri[] uris = new Uri[clip.getItemCount()];
        // Each clip item becomes one slot, so two picked files give a two-element array; an item
        // without a Uri leaves null in its slot.
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
