// Stand-in for the NP account SDK's WebAppHandler: sorts the URLs of a web sign-in into the
// redirect that ends it, pages the WebView may load (http and https) and outbound ones.
package com.draratro.snei.np.android.account.oauth.a.f.a;

import android.net.Uri;
import android.webkit.WebView;

public abstract class WebAppHandler {
    private final Uri mRedirectUri;

    public WebAppHandler(Uri redirectUri) {
        mRedirectUri = redirectUri;
    }

    protected abstract boolean onOutboundUri(WebView view, Uri uri);

    protected abstract void onRedirect(WebView view, Uri redirectUri);

    /** Whether the URL may load in the WebView. */
    public boolean validateUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** True when the URL was handled here and the WebView must not load it. */
    public boolean dispatchShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (mRedirectUri != null && isRedirect(uri)) {
            onRedirect(view, uri);
            return true;
        }
        if (!validateUrl(url)) {
            return onOutboundUri(view, uri);
        }
        return false;
    }

    private boolean isRedirect(Uri uri) {
        String scheme = mRedirectUri.getScheme();
        String host = mRedirectUri.getHost();
        String path = mRedirectUri.getPath();
        return scheme != null && scheme.equalsIgnoreCase(uri.getScheme())
                && (host == null || host.equalsIgnoreCase(uri.getHost()))
                && (path == null || path.isEmpty() || path.equals(uri.getPath()));
    }
}
