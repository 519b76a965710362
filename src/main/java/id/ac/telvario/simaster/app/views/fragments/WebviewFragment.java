/*
 * Shows one server page in a WebView and handles what that page triggers. newInstance stores the
 * start address in the fragment's arguments. onCreateView binds the views and loads that address
 * when Device reports a connection, otherwise it shows a bundled error page. _loadURL saves each
 * address in Pref, configures the WebView and attaches download, navigation and chrome handlers.
 * These handlers send outside links, phone links and mail links to other apps. They store
 * group-change parameters in Pref and restart the activity, and they swap between the progress
 * view and the page. File picks return through onActivityResult into the two upload callbacks.
 * Pull-to-refresh reloads the address last saved in Pref, and onReturn lets the host step back
 * through history or show the menu frame.
 */
package id.ac.telvario.simaster.app.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.configs.PermissionConfig;
import id.ac.telvario.simaster.app.controllers.Device;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.views.activities.InfoActivity;
import id.ac.telvario.simaster.app.views.activities.MainActivity;
import id.ac.telvario.simaster.app.views.interfaces.OnReturn;

import java.util.Objects;

/**
 * Fields are bound or created in onCreateView, so every method below assumes the view has been
 * created.
 */
public class WebviewFragment extends Fragment implements OnReturn{
    WebView mWebView;
    TextView mTextView;
    ProgressBar mProgressBar;
    SwipeRefreshLayout swipe;
    private Device device;
    private Pref pref;

    /**
     * Argument key written by newInstance and read once in onCreateView.
     */
    private static final String KEY_URL = "url";

    // FILE UPLOAD REQ CODE
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for the generic chooser opened from onJsAlert. REQUEST_SELECT_FILE is used for
     * choosers the WebView asks for through onShowFileChooser.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Holds the WebView's callback for the current onShowFileChooser request. onActivityResult
     * delivers the picked files and sets the field to null. A later request first answers any
     * pending callback with null.
     */
    public ValueCallback<Uri[]> uploadMessage = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] value) {

        }
    };
    /**
     * Single-Uri callback filled by onActivityResult for FILECHOOSER_RESULTCODE. After one
     * delivery it is set to null, and later results for that code return early.
     */
    private ValueCallback<Uri> mUploadMessage = new ValueCallback<Uri>() {
        @Override
        public void onReceiveValue(Uri uri) {

        }
    };

    /**
     * Stores the address in the arguments bundle so that onCreateView loads it after the fragment
     * is created.
     */
    public static WebviewFragment newInstance(String mURL) {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, mURL);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pref = new Pref(getActivity());
        device = new Device(getActivity());
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = view.findViewById(R.id.webView);
        mTextView = view.findViewById(R.id.TextView);
        mProgressBar = view.findViewById(R.id.ProgressBar);
        swipe = view.findViewById(R.id.swipe);
        // Refresh replays pref.getUrl(), which _loadURL updates on every load. It therefore
        // repeats the last address loaded, not the start argument.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                _loadURL(pref.getUrl());
            }
        });
        // Both stay hidden until onProgressChanged reaches 100 or _loadHelper shows them.
        swipe.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        try {
            // Any exception from reading the WebView settings or from loading goes to the catch
            // below. The catch replaces the screen with InfoActivity.
            mWebView.getSettings().getUserAgentString();
            if(device.isConnected()) {
                if (getArguments() != null) {
                    _loadURL(getArguments().getString(KEY_URL));
                }
            }else{
                // When offline, the bar is set to full and the local error page is shown instead
                // of loading.
                mProgressBar.setProgress(100);
                _loadHelper(R.string.info_device_offline);
            }
        }catch (Exception e){
            e.printStackTrace();
            // InfoActivity receives the message resource id in its INFO extra. CLEAR_TOP plus
            // finish() ends the current activity.
            Intent intent = new Intent(getActivity(), InfoActivity.class);
            intent.putExtra("INFO",R.string.info_unsupport);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseResult turns the result code and intent into the Uri array the WebView expects, or
        // null when the pick was cancelled. Below Lollipop nothing is delivered, but the field is
        // still cleared.
        if(requestCode == REQUEST_SELECT_FILE) {
            if(uploadMessage == null) return;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            uploadMessage = null;
        } else if(requestCode == FILECHOOSER_RESULTCODE) {

            if(null == mUploadMessage) return;

            // A cancelled pick or a missing intent gives null. The page is still answered, so it
            // does not wait for a file.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            // On KitKat the info_kitkat notice is shown after every result of this chooser.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), R.string.info_kitkat, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Called for the start address and on every pull-to-refresh. Each call sets the layer type,
     * loads the address, applies the settings and replaces all three handlers.
     */
    private void _loadURL(String url){

        // Set Layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else  {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Save Password
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setSavePassword(false);
        }

        // Load Ongoing / Others Webview
        pref.setUrl(url);
        // The address is saved in Pref just before loading, which is what lets the refresh
        // listener replay it.
        mWebView.loadUrl(url);

        // Others
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Download Listener
        mWebView.setDownloadListener(new DownloadListener() {
            // On Marshmallow and later, a missing storage permission triggers a permission request
            // and returns. The user must start the download again after granting.
            public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimeType, long contentLength) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Objects.requireNonNull(getActivity()).checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionConfig.WRITE_EXTERNAL_STORAGE);
                    Toast.makeText(getActivity().getApplicationContext(), R.string.info_grant_read_file, Toast.LENGTH_LONG).show();
                    return;
                }

                // DownloadManager takes only http and https addresses (not blob: or data:).
                if (!URLUtil.isNetworkUrl(url)) {
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimeType);
                // Copies the WebView's cookies for this address and its user agent into the
                // request, so the download is made with the page's session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(getString(R.string.info_download_mulai));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the public Downloads folder under a name guessed from the
                // address, the content disposition and the mime type. A notification stays until
                // the download completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) Objects.requireNonNull(getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);

                Toast.makeText(getActivity().getApplicationContext(), R.string.info_download_selesai, Toast.LENGTH_SHORT).show();
            }
        });

        // User Agent
        String custom_user_agent = "UGMFWM@Android (" + Build.MODEL + "; " + Build.MANUFACTURER + "; " + Build.VERSION.SDK_INT + ") " + Settings.Secure.getString(Objects.requireNonNull(getContext()).getContentResolver(), Settings.Secure.ANDROID_ID);
        // The agent string is a fixed prefix, then the device model, manufacturer and SDK level in
        // parentheses, then Settings.Secure.ANDROID_ID. For example, SDK 30 gives "; 30)" before
        // the id.
        mWebView.getSettings().setUserAgentString(custom_user_agent);

        // Webclient
        mWebView.setWebViewClient(new WebViewClient() {
            // Starts true, and onPageFinished sets it false. The watcher thread started in
            // onPageStarted reads it after 10 seconds.
            boolean timeout = true;

            public void onPageFinished(WebView view, String url) {
                timeout = false;
                swipe.setRefreshing(false);
                super.onPageFinished(view, url);
            }

            // Only main-frame failures replace the page with the error page and the offline
            // message.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script of a loaded page leaves the page as it is.
                if (request.isForMainFrame()) {
                    _loadHelper(R.string.info_device_offline);
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {

                // Sleeps 10000 ms off the UI thread. If no page has finished by then, it posts the
                // timeout error page to the WebView's thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(timeout) {
                            // views may only be touched on the UI thread
                            mWebView.post(new Runnable() {
                                public void run() {
                                    _loadHelper(R.string.info_timeout);
                                }
                            });
                        }
                    }
                }).start();

                // A group-change address must contain the path and all three query keys. For
                // example, groupMenu=3&groupMenuNama=A&userTipeNomor=1 stores "3", "A" and "1" in
                // Pref. The activity is then finished and a new instance of the same class is
                // started.
                if (url.contains("ugmfw/change_group/change_group_proses") && url.contains("?groupMenu=") && url.contains("&groupMenuNama=") && url.contains("&userTipeNomor=")) {
                    pref.setGroupMenu(Uri.parse(url).getQueryParameter("groupMenu"));
                    pref.setGroup(Uri.parse(url).getQueryParameter("groupMenuNama"));
                    pref.setType(Uri.parse(url).getQueryParameter("userTipeNomor"));
                    Intent intent = new Intent(getActivity(), Objects.requireNonNull(getActivity()).getClass());
                    getActivity().finish();
                    startActivity(intent);
                }

                // After the profile form is submitted, the activity is restarted so it reloads
                // with the changed profile.
                if (url.contains("portal/profile/form_proses")) {
                    Intent intent = new Intent(getActivity(), Objects.requireNonNull(getActivity()).getClass());
                    getActivity().finish();
                    startActivity(intent);
                }

            }

            // Checks run in order. Any address not on the service's own https prefix, and not a
            // tel: or mailto: link, opens in another app through ACTION_VIEW. Links on the service
            // are loaded here unless they are a group change.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link that no installed app opens leaves the page as it is.
                if(!url.startsWith("https://simaster.telvario.ac.id/") && !url.startsWith("tel:") && !url.startsWith("mailto:")){
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }else if(url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }else if(url.startsWith("mailto:")) {
                    // ACTION_SENDTO with a mailto address limits the choice to apps that send
                    // mail.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }else if(url.contains("ugmfw/change_group/change_group_proses") && url.contains("?groupMenu=") && url.contains("&groupMenuNama=") && url.contains("&userTipeNomor=")){
                    pref.setGroupMenu(Uri.parse(url).getQueryParameter("groupMenu"));
                    pref.setGroup(Uri.parse(url).getQueryParameter("groupMenuNama"));
                    pref.setType(Uri.parse(url).getQueryParameter("userTipeNomor"));
                    Intent intent = new Intent(getActivity(), Objects.requireNonNull(getActivity()).getClass());
                    getActivity().finish();
                    startActivity(intent);
                    // Handled here: the page is not loaded, so onPageStarted does not restart the
                    // activity a second time.
                    return true;
                }
                // Returning false lets the WebView load the address itself, which then runs
                // onPageStarted.
                return false;
            }
        });

        // Webchrome
        mWebView.setWebChromeClient(new WebChromeClient() {
                                        // A progress below 100 while the bar is hidden switches to
                                        // the loading state, with the bar, the text and the
                                        // refresh spinner showing. At 100 the page, the swipe
                                        // layout and the stopped spinner return, and the bar and
                                        // text are hidden.
                                        public void onProgressChanged(WebView view, int progress) {
                                            if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
                                                mWebView.setVisibility(View.GONE);
                                                mProgressBar.setVisibility(View.VISIBLE);
                                                mTextView.setVisibility(View.VISIBLE);
                                                swipe.setVisibility(View.GONE);
                                                swipe.setRefreshing(true);
                                            }
                                            mProgressBar.setProgress(progress);
                                            mWebView.setVisibility(View.VISIBLE);
                                            if (progress == 100) {
                                                mWebView.setVisibility(View.VISIBLE);
                                                mProgressBar.setVisibility(View.GONE);
                                                mTextView.setVisibility(View.GONE);
                                                swipe.setVisibility(View.VISIBLE);
                                                swipe.setRefreshing(false);
                                            }
                                        }

                                        // The alert is confirmed at once and true is returned, so
                                        // the WebView never shows its own dialog. On the profile
                                        // form page, the alert message is stored with pref.setImg
                                        // and MainActivity is restarted. A message of exactly
                                        // "Browse" opens a chooser for any openable file.
                                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                                            result.confirm();
                                            if (url.contains("portal/profile/form_proses")) {
                                                pref.setImg(message);
                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                Objects.requireNonNull(getActivity()).finish();
                                                startActivity(intent);
                                            } else if (message.equals("Browse")) {
                                                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                                i.setType("*/*");
                                                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                                                return true;
                                            }
                                            return true;
                                        }

                                        // Any pending callback is answered with null before the
                                        // new one is stored, so each request from the page gets
                                        // one reply. If no app can handle the intent, the field is
                                        // cleared and false is returned so the WebView knows no
                                        // chooser opened.
                                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                                            if (uploadMessage != null) {
                                                uploadMessage.onReceiveValue(null);
                                                uploadMessage = null;
                                            }
                                            uploadMessage = filePathCallback;
                                            Intent intent = null;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                intent = fileChooserParams.createIntent();
                                            }
                                            try {
                                                startActivityForResult(intent, REQUEST_SELECT_FILE);
                                            } catch (ActivityNotFoundException e) {
                                                uploadMessage = null;
                                                Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), R.string.info_file_e, Toast.LENGTH_SHORT).show();
                                                return false;
                                            }
                                            return true;
                                        }
                                    }
        );
    }

    /**
     * The toast is skipped when the fragment is detached. The WebView then loads the bundled
     * error.html and stays visible with the swipe layout, so a pull reloads the address saved in
     * Pref.
     */
    private void _loadHelper(int messageId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }

        mWebView.loadUrl("file:///android_asset/error.html");
        mWebView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.GONE);
        swipe.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back through page history while there is any. Otherwise it shows the activity's menu
     * frame and hides the main frame, the reverse of what a menu click does in MenuFragment.
     */
    @Override
    public void onReturn() {
        if(mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            ((MainActivity)Objects.requireNonNull(getActivity())).frameMenu.setVisibility(View.VISIBLE);
            ((MainActivity)Objects.requireNonNull(getActivity())).frameMain.setVisibility(View.INVISIBLE);
        }
    }
}
