/*
 * Shows the web page named by the "url" extra in a WebView with JavaScript, DOM storage and a
 * "goods" script bridge. The "title" extra sets the title, or the app name if that extra is empty.
 * MyWebViewClient routes some links to native screens, such as product pages, login when no token
 * is stored, and the dialer for tel: links. It also refetches some requests itself with extra
 * headers. MyWebChromeClient drives the progress bar, and both the back key and the back icon
 * close the activity.
 */
package com.ralravik.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.login.LoginActivity;
import com.ralravik.model.WebLogin;
import com.ralravik.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class MyWebActivity extends BaseActivity {
    /**
     * Set to true by onReceivedError, after which a progress of 100 only hides the bar.
     */
    private boolean isWebError;
    private WebView webView;
    private ImageView back;
    private TextView tv_title;
    private ProgressBar progressBar;
    private String title;
    private String webUrl;
    private WebSettings settings;
    private WebAppInterface webAppInterface;

    /**
     * This handler is empty, so WebLogin events reach this registered subscriber and are ignored.
     */
    public void onEventMainThread(final WebLogin entity) {
    }

    @Override
    protected void initView() {
        setContentView(R.layout.my_web_activity);
        EventBus.getDefault().register(this);
        back = (ImageView) findViewById(R.id.back);
        webView = (WebView) findViewById(R.id.myweb_view);
        tv_title = (TextView) findViewById(R.id.tv_title);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        initWebview();
    }


    void initWebview() {
        settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(
                    WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setDefaultTextEncodingName("UTF-8");

        settings.setJavaScriptEnabled(true);

        // The same user-agent string is also sent by the connections made in
        // shouldInterceptRequest.
        settings.setUserAgentString("LePlus");
        webAppInterface = new WebAppInterface(this);
        // Page scripts reach the inherited openGoodsInfo as goods.openGoodsInfo(id).
        webView.addJavascriptInterface(webAppInterface, "goods");

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to an ACTION_VIEW intent, so another app handles the file
                // instead of the WebView.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.info(MyWebActivity.class, "onResume==>>");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void initData() {
        //接收标题和url
        title = getIntent().getStringExtra("title");
        tv_title.setText(TextUtils.isEmpty(title) ? getResources().getString(R.string.app_name) : title);
        webUrl = getIntent().getStringExtra("url");
        webView.loadUrl(webUrl);
    }

    @Override
    protected void setListenr() {
        back.setOnClickListener(this);
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity without stepping back through the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels that load instead of continuing.
            handler.cancel();
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isWebError = true;
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.info(MyWebActivity.class, "shouldOverrideUrlLoading==>>" + url);

            // A URL containing "pr-" is checked first, ahead of the login and tel: cases. For
            // example, ".../pr-123.htm" yields goodsid "123", which opens the native detail
            // screen.
            if (url.contains("pr-")) {
                String[] arr1 = url.split("pr-");
                String goodsid = arr1[1].split(".htm")[0];
                LogUtils.info(MyWebActivity.class, "goodsid==>>" + goodsid);
                if (!TextUtils.isEmpty(goodsid)) {
                    Intent intent = new Intent(MyWebActivity.this, GoodsDetailActivity.class);
                    intent.putExtra("goodsid", goodsid);
                    startActivity(intent);
                }

            } else if (url.contains("toLogin") && TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                Intent intent = new Intent(MyWebActivity.this, LoginActivity.class);
                startActivity(intent);
            } else if((url.contains("toLogin") && TextUtils.isEmpty(MyApplication.getInstance().getToken())) || (url.contains("toLogin") && !TextUtils.isEmpty(MyApplication.getInstance().getToken()))){

            } else if(url.contains("tel:")){//打开拨号界面，由用户确认拨打
                // Takes the text after the last colon, so "tel:12345" opens the dialer with 12345
                // and waits for the user to place the call.
                String mobile=url.substring(url.lastIndexOf(":")+1);
                Uri uri=Uri.parse("tel:"+mobile);
                Intent intent=new Intent(Intent.ACTION_DIAL,uri);
                startActivity(intent);
            }
            else {
                // Only the fallthrough case defers to the default, and every handled case returns
                // true so the WebView does not load that URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            LogUtils.info(MyWebActivity.class, "shouldInterceptRequest==>>" + url);
            try {

                //拦截请求
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Requests are taken over only for http or https URLs on the one host named here
                // whose URL contains "php". All other requests load normally.
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && "m.shop.example".equalsIgnoreCase(uri.getHost()) && url.contains("php")) {
                    LogUtils.info(MyWebActivity.class, "login tag=====>>" + url);
                    // Rebuilds the URL with the https scheme, but the sid header is still computed
                    // from the original URL.
                    URL _url = new URL(uri.buildUpon().scheme("https").build().toString());
                    URLConnection huc = _url.openConnection();
                    huc.setRequestProperty("User-Agent", "LePlus");
                    huc.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    // The pid header carries the stored token, and sid carries a digest built from
                    // fixed character ranges of the URL.
                    huc.setRequestProperty("pid", MyApplication.getInstance().getToken());
                    huc.setRequestProperty("sid", getMd5(url));
                    // The response is always labelled text/html, and its charset comes from the
                    // server's "encoding" header, which may be absent.
                    return new WebResourceResponse("text/html", huc.getHeaderField("encoding"), huc.getInputStream());
                }
            } catch (Exception e) {
            }
            // An exception in the branch above lands here, so the WebView then loads the request
            // itself.
            return super.shouldInterceptRequest(webView, url);
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                if (isWebError) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    // At 100 without an error, the bar is filled briefly and then hidden.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // Any progress below 100 brings the bar back, for example when a new page starts
                // after an earlier one finished.
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private String getMd5(String url) {
        // Joins characters 9 to 15 with characters 5 to 10 and digests the result. A URL shorter
        // than 16 characters makes substring throw, and shouldInterceptRequest catches that and
        // falls back to a normal load.
        String id = url.substring(5, 11);
        String id1 = url.substring(9, 16);

        return md5url(id1 + id);
    }

    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex, or an empty string if
     * anything throws.
     */
    public static String md5url(String url) {
        String s_md5 = "";
        try {
            // 生成一个MD5计算摘要
            MessageDigest md = MessageDigest.getInstance("md5");
            // 计算md5函数
            md.update(url.getBytes());
            byte b[] = md.digest();
            StringBuffer result = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                int i = b[offset];
                // Maps the signed byte to 0–255 and pads values below 16 with a zero. For example,
                // byte -1 becomes "ff" and byte 10 becomes "0a", so the 16 digest bytes give 32
                // characters.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    result.append("0");
                result.append(Integer.toHexString(i));
            }
            s_md5 = result.toString();
        } catch (Exception e) {
        }

        return s_md5;
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus and destroys the WebView before the base class tears down.
        EventBus.getDefault().unregister(this);
        webView.destroy();
        super.onDestroy();
    }

    public class WebAppInterface extends BaseWebAppInterface {

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(BaseActivity context) {
            // Only forwards the activity to the base, so the bridge exposes exactly the methods of
            // BaseWebAppInterface.
            super(context);
        }
    }
}
