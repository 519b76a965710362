/*
 * Tests WebviewFragment inside a MainActivity that has bearer BR-1 stored. open replaces
 * frame_container with a fragment for PAGE, commits it synchronously, idles and returns the
 * WebView. The tests cover five behaviours. Pull-to-refresh reloads the URL stored in Pref.
 * Main-frame and offline errors show the bundled error page. Downloads ask for storage first and
 * carry the session cookie. tel: links dial, and links that no app opens are consumed. A profile
 * form alert stores an image URL and restarts.
 */
package id.ac.telvario.simaster.app.views.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.views.activities.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {
    private static final String PAGE = "https://simaster.telvario.ac.id/services/simaster/ongoing?sesId=BR-1&groupMenu=7&menu=42";
    private Pref pref;
    private MainActivity activity;

    @Before
    public void start() {
        pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setBearer("BR-1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView open() {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, WebviewFragment.newInstance(PAGE)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void pullToRefreshReloadsTheStoredUrl() throws Exception {
        WebView webView = open();
        // Opening the page stores its URL in Pref, and a refresh reloads whatever Pref holds at
        // that moment, which is why changing it here changes the page that loads.
        assertEquals(PAGE, pref.getUrl());
        pref.setUrl("https://simaster.telvario.ac.id/portal/profile");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // SwipeRefreshLayout exposes no getter for its refresh listener, so reflection reads the
        // private mListener field to fire onRefresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("https://simaster.telvario.ac.id/portal/profile", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode()); // no stale cached pages
    }

    /** A failed request of the page itself (main frame) or of one of its images. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method called on the proxy returns the boolean mainFrame, so isForMainFrame
        // reports the chosen kind of request.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void offlineAndLoadErrorsShowTheErrorPage() {
        WebView online = open();
        assertEquals(View.GONE, online.getVisibility()); // hidden until the page's progress shows it
        shadowOf(online).getWebViewClient().onReceivedError(online, request(false), null);
        assertEquals(PAGE, shadowOf(online).getLastLoadedUrl()); // a missing image keeps the page
        // A failed main-frame request replaces the page with the bundled error.html and makes the
        // WebView visible.
        shadowOf(online).getWebViewClient().onReceivedError(online, request(true), null);
        assertEquals("file:///android_asset/error.html", shadowOf(online).getLastLoadedUrl());
        assertEquals(View.VISIBLE, online.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly opened fragment loads the error page at once and shows
        // the offline toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebView webView = open();
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.info_device_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipe).getVisibility());
    }

    @Test
    public void downloadAsksForStorageFirstThenGoesToDownloadManagerWithTheSession() {
        WebView webView = open();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String file = "https://simaster.telvario.ac.id/files/krs.pdf";

        // Without storage permission the first download start only requests WRITE_EXTERNAL_STORAGE
        // and enqueues nothing.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "UA", "attachment; filename=krs.pdf", "application/pdf", 10);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie(file, "SIMASTERSESS=abc");
        // Once permission is granted and a cookie is set for the file URL, the same call enqueues
        // one request for that URI with a "cookie" header taken from CookieManager.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "UA", "attachment; filename=krs.pdf", "application/pdf", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(file, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", "SIMASTERSESS=abc")));

        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://simaster.telvario.ac.id/5f1c", "UA", "", "application/pdf", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount()); // DownloadManager takes no blob: address
    }

    @Test
    public void phoneLinksDialAndLinksNoAppOpensStayOnThePage() {
        WebView webView = open();
        // Returning true keeps the WebView from loading tel: itself; an ACTION_DIAL intent with
        // the same URI is started instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0274123456"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0274123456"), dial.getData());

        // With activity checking on, starting an intent that no installed app resolves throws
        // ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A link that no app can open is still reported as handled, so the WebView stays on its
        // page and the exception does not reach the test.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "whatsapp://send?text=halo"));
    }

    @Test
    public void profileFormAlertStoresTheImageAndRestarts() {
        WebView webView = open();
        // The JsResult has a no-op receiver, so any confirm or cancel call made by the handler
        // does nothing.
        JsResult result = new JsResult(r -> { });
        // The alert comes from the profile form_proses address, and its message, the image URL, is
        // what gets stored.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView,
                "https://simaster.telvario.ac.id/portal/profile/form_proses", "https://simaster.telvario.ac.id/img/budi.jpg", result);
        assertEquals("https://simaster.telvario.ac.id/img/budi.jpg", pref.getImg());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only one restart was started, because no second activity intent follows the first.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
