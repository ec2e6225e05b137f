/*
 * Window focus listener tied to one WebView. On a focus gain it asks the loader fragment's
 * companion to show the keyboard for that WebView. It then removes itself from that WebView's view
 * tree observer.
 */
package app.loader;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

public final class WebViewFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final WebView webView;

    public WebViewFocusListener(WebView webView) {
        this.webView = webView;
    }

    // Runs once on the first focus gain, then unregisters itself
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Focus-loss events do nothing, so the listener stays registered until focus arrives.
        if (hasFocus) {
            RalrirelAppLoaderFragment.Companion.showKeyboardIfFocused(this.webView);
            this.webView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
    }
}
