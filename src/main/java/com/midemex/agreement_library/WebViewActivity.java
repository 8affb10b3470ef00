/*
 * Shows a web page full-screen, with an optional title bar and a progress bar. open packs a title
 * and a URL into the Intent extras, and onCreate reads them back. onCreate sets the immersive
 * flags, looks up the views, starts loading through initWebView and shows the given title. The two
 * client objects then move the progress bar and replace the title as the page reports them. The
 * back key walks the page history before the activity closes.
 */
package com.midemex.agreement_library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    private WebView mWebView;
    private TextView mTitleTv;
    private ProgressBar mProgressBar;
    private String url;

    /**
     * Page start and page finish only show or hide the progress bar. Each view field is
     * null-checked, so a layout that lacks one of these views is tolerated.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A non-empty page title replaces the one passed in the Intent. A null or empty one
            // hides the title view, even if the Intent supplied a title.
            if(title != null && !title.equals("")){
                if(mTitleTv != null){
                    mTitleTv.setText(title);
                }
                if(mTitleTv != null) mTitleTv.setVisibility(View.VISIBLE);
            }else{
                if(mTitleTv != null) mTitleTv.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView reports progress on a 0 to 100 scale, and the value is passed straight to
            // the bar.
            if (mProgressBar != null) mProgressBar.setProgress(newProgress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Besides the navigation keys, these flags hide the status bar and lay content out behind
        // both bars. The sticky immersive flag lets a swipe show the bars only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // 隐藏底部虚拟按键
        mTitleTv = findViewById(R.id.web_view_title);
        mWebView = findViewById(R.id.web_view);
        mProgressBar = findViewById(R.id.web_view_progress_bar);
        // The keys match those written by open. A missing url extra leaves url null when
        // initWebView loads it.
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // Loading starts before the Intent title is applied, so that title shows at once and
        // onReceivedTitle can later overwrite it.
        initWebView();
        if(title != null && !title.equals("")){
            if(mTitleTv != null){
                mTitleTv.setText(title);
            }
            if(mTitleTv != null) mTitleTv.setVisibility(View.VISIBLE);
        }else{
            if(mTitleTv != null) mTitleTv.setVisibility(View.GONE);
        }
    }

    /**
     * 点击返回
     */
    public void onCancel(View v) {
        WebViewActivity.this.finish();
    }

    /**
     * @param activity 当前Activity
     * @param url 要加载的连接
     * */
    public static void open(Activity activity,String title,String url) {
        // The extra keys "title" and "url" must stay in step with what onCreate reads.
        Intent intent = new Intent(activity,WebViewActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("url",url);
        activity.startActivity(intent);
    }

    private void initWebView(){
        if (mWebView != null) {
            mWebView.loadUrl(url);
            mWebView.setWebChromeClient(webChromeClient);
            mWebView.setWebViewClient(webViewClient);
            WebSettings settings = mWebView.getSettings();
            // JavaScript is enabled, and LOAD_NO_CACHE bypasses the cache, so each visit fetches
            // the page again.
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSupportZoom(true);//支持缩放
            // Pinch zoom stays supported while the on-screen zoom buttons are off.
            settings.setBuiltInZoomControls(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Nulling the field after destroy makes onKeyDown skip the WebView and fall through to
            // default handling.
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history and consumes the key. With no history left, or for
        // any other key, the default Activity handling runs.
        if(mWebView != null && mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
