/*
 * Adds a list header that shows a web page in a WebView, with an error image that takes the
 * WebView's place when loading fails. Every navigation inside the page is taken over: URLs
 * containing "pr-" open the native goods detail screen with an id cut from the URL, and others
 * open MyWebActivity when the network is up or show a no-network toast. The isStreetError flag is
 * shared by the error callback, the progress callback, the retry tap and loadurl; it is set on
 * error and read when progress reaches 100 to choose which view to show.
 */
package com.ralravik.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.NetUtils;

/**
 * h5的页面
 */
public class HeaderH5View
{
    private WebView webView;
    private ImageView webview_street_error;
    private Activity context;
    private boolean isStreetError;
    public HeaderH5View(Activity context, ListView listview)
    {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.header_h5_layout, listview, false);
        webView = (WebView) view.findViewById(R.id.webView);
        webview_street_error = (ImageView) view.findViewById(R.id.webview_street_error);
        listview.addHeaderView(view);
        initWebView();
    }

    public void loadurl(String url)
    {
        // Link taps inside the page never load here, because shouldOverrideUrlLoading returns
        // true. Only this call changes the page. An error of an earlier load is forgotten.
        isStreetError = false;
        webView.loadUrl(url);
    }

    private void initWebView()
    {
        WebSettings streetWBS = webView.getSettings();
        // JavaScript is enabled for the page's scripts, and the whole user agent string is
        // replaced by a fixed value rather than extended.
        streetWBS.setJavaScriptEnabled(true);
        streetWBS.setDefaultTextEncodingName("UTF-8");
        streetWBS.setUserAgentString("LePlus");
        streetWBS.setCacheMode(WebSettings.LOAD_DEFAULT);
        streetWBS.setDomStorageEnabled(true);//解决js的localStorage空
        webView.setWebViewClient(new MyWebViewClient());
        // Tapping the error image retries the current page; clearing the flag lets the progress
        // callback show the WebView again unless a new error arrives first.
        webview_street_error.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                webView.reload();//刷新
                isStreetError = false;
                webview_street_error.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Visibility is decided only at full progress, so the outcome of the whole load
                // picks the shown view.
                if (newProgress == 100)
                {
                    if (isStreetError)
                    {
                        webView.setVisibility(View.GONE);
                        webview_street_error.setVisibility(View.VISIBLE);
                    } else
                    {
                        webView.setVisibility(View.VISIBLE);
                        webview_street_error.setVisibility(View.GONE);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });

    }

    class MyWebViewClient extends WebViewClient
    {
        //当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            LogUtils.info(HeaderH5View.class, "shouldOverrideUrlLoading==>>" + url);
            /**
             * 含有 pr-商品id.htm 的url表示点击商品
             * 判断是不是商品页面  如果是商品页面 直接原生跳转
             */
            if (url.contains("pr-"))
            {
                String[] arr1 = url.split("pr-");
                String goodsid = arr1[1].split(".htm")[0];
                LogUtils.info(HeaderH5View.class, "goodsid==>>" + goodsid);
                // An empty id, as in pr-.htm, opens nothing, yet the URL is still consumed by the
                // true returned below.
                if (!TextUtils.isEmpty(goodsid))
                {
                    Intent intent = new Intent(context, GoodsDetailActivity.class);
                    intent.putExtra("goodsid", goodsid);
                    context.startActivity(intent);
                }
            } else
            {
                if (NetUtils.isConnected(context))
                {
                    Intent intent = new Intent(context, MyWebActivity.class);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                } else
                {
                    AppUtils.showToast(context, context.getResources().getString(R.string.nonet));
                }
            }
            // Returning true in every branch stops the WebView from loading the URL itself.
            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }


        // 需要自己根据url的特殊性实现该方法，判断什么情况下该shouldInterceptRequest()方法不返回NULL(返回Null或者不实现该方法，则表示由系统去访问网络并显示页面),
        // 也就是什么情况下显示我们自己的数据，什么情况下访问Web的数据(不一定都要用webview来接管shouldInterceptRequest,完全可以用其他浏览器代替
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            LogUtils.info(HeaderH5View.class, "shouldInterceptRequest==>>" + url);
            // Only logs each resource request; the default response lets the WebView fetch it from
            // the network.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Hides the WebView at once; the flag then keeps it hidden when progress later reaches
            // 100.
            webView.setVisibility(View.GONE);
            isStreetError = true;
            webview_street_error.setVisibility(View.VISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }


}
