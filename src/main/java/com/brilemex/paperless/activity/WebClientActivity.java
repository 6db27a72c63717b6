/*
 * Shows a full-screen in-app browser. initViews finds the address bar, navigation arrows, menu
 * button and bookmark panel and wires their clicks. onCreate then loads the user's saved bookmarks
 * into a shared list, configures the WebView and installs a client that keeps links inside it and
 * refreshes the address bar and arrows after each page. The popup menu opens the fixed home page,
 * reveals the bookmark panel or saves the current page as a bookmark for this user. System bars
 * are hidden again on resume and on focus change, and onDestroy unregisters from the event bus and
 * tears the WebView down.
 */
package com.brilemex.paperless.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.WebBookmarkAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.WebBookmark;
import com.brilemex.paperless.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class WebClientActivity extends BaseActivity {

    private TextView closeBookmarkView;

    private Button menuButton;
    private Button webButton;
    private Button closeWebButton;

    private ImageView clearUrlImage;
    private ImageView lastPageImage;
    private ImageView nextPageImage;
    private ListView bookmarkListView;
    private WebView webView;
    private LinearLayout bookmarkLayout;

    private EditText urlEditText;

    /**
     * Loaded only by the home page menu item, never at start-up.
     */
    private String homeUrl = "https://www.baidu.com";
    /**
     * Set in onCreate from App.loadUuid; it scopes the bookmark query and is stamped into each new
     * bookmark.
     */
    private String userId;
    private WebBookmarkAdapter bookmarkAdapter;
    /**
     * One list is shared by the adapter, the row-click handler and the add-bookmark action, so a
     * row position maps straight to an entry here; change it on the UI thread and follow with
     * notifyDataSetChanged.
     */
    private List<WebBookmark> bookmarks = new ArrayList<WebBookmark>();
    private MeetingDatabase bookmarkStore = new MeetingDatabase(this);
    InputMethodManager inputMethodManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void initViews() {

        webButton = findViewById(R.id.btn_web);
        menuButton = findViewById(R.id.btn_menu);
        closeWebButton = findViewById(R.id.btn_close_web);
        closeBookmarkView = findViewById(R.id.tv_close_bookmak);

        urlEditText = findViewById(R.id.edit_web);
        clearUrlImage = findViewById(R.id.image_delete_url);
        bookmarkListView = findViewById(R.id.list_web_bookmark);
        bookmarkLayout = findViewById(R.id.linear_web_bookmark);
        lastPageImage = findViewById(R.id.image_last_web);
        nextPageImage = findViewById(R.id.image_next_web);
        webView = findViewById(R.id.web_view);

        clearUrlImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the field to a bare scheme and puts the cursor at the end, so the user
                // types the host straight after it.
                urlEditText.setText("https://");
                urlEditText.setSelection(urlEditText.getText().length());
            }
        });

        closeBookmarkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bookmarkLayout.setVisibility(View.GONE);
            }
        });

        bookmarkListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so the tapped row's URL is
                // loaded directly.
                String url = bookmarks.get(position).url;
                webView.loadUrl(url);
                bookmarkLayout.setVisibility(View.GONE);
            }
        });

        closeWebButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bookmarkLayout.setVisibility(View.GONE);
                finish();
            }
        });

        nextPageImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bookmarkLayout.setVisibility(View.GONE);
                // webView is set to null in onDestroy, hence the check; onPageFinished also hides
                // this arrow when there is no forward history.
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bookmarkLayout.setVisibility(View.GONE);
                showMenu(v);
            }
        });

        lastPageImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bookmarkLayout.setVisibility(View.GONE);
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        webButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bookmarkLayout.setVisibility(View.GONE);
                // The text is loaded exactly as typed, with no scheme added; an empty field loads
                // nothing but still hides the keyboard.
                if (urlEditText.getText().length() > 0) {
                    webView.loadUrl(urlEditText.getText().toString());
                }
                // Relies on inputMethodManager, which is assigned in onCreate.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so openStreamPlayer gets events only
        // while the activity exists.
        EventBus.getDefault().register(this);
        userId = App.loadUuid();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // userId and the shared list are passed to the store before the adapter is built around
        // the list, so the panel shows whatever that call put there.
        bookmarkStore.queryWebBookmarks(userId, bookmarks);
        bookmarkAdapter = new WebBookmarkAdapter(bookmarks);
        bookmarkListView.setAdapter(bookmarkAdapter);

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        // A wide viewport plus overview mode lays pages out at their declared width and zooms out
        // to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Delegates to the String overload, which this client does not override, so the
                // base WebViewClient returns false and this WebView loads the link itself rather
                // than handing it to another app.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Writes the final URL back into the address bar, so a redirect shows where the
                // page ended up; each arrow then shows only when history allows that direction.
                urlEditText.setText(url);
                if (view.canGoForward()) {
                    nextPageImage.setVisibility(View.VISIBLE);
                } else {
                    nextPageImage.setVisibility(View.GONE);
                }
                if (view.canGoBack()) {
                    lastPageImage.setVisibility(View.VISIBLE);
                } else {
                    lastPageImage.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });
        // Loads only when the field already holds text at this point; otherwise the view stays
        // empty until the user enters a URL or uses the menu.
        if (urlEditText.getText().length() > 0) {
            webView.loadUrl(urlEditText.getText().toString());
        }
    }

    /**
     * 隐藏顶部导航栏和底部导航栏
     */
    protected void hideSystemUi() {

        // Before KitKat, only versions above Honeycomb take the first branch. From KitKat on,
        // sticky immersive mode hides both bars, and a swipe shows them briefly without clearing
        // the flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View view = getWindow().getDecorView();
            view.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again on each focus change and in onResume, so the bars are hidden whenever the
        // window comes back.
        hideSystemUi();
    }

    private void showMenu(final View clickView) {
        // The menu is anchored to the clicked menu button.
        PopupMenu popupMenu = new PopupMenu(this, clickView);
        popupMenu.getMenuInflater().inflate(R.menu.web_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by title text against string resources, so an entry whose
                // title matches none of them does nothing yet still returns true as handled.
                if (item.getTitle().equals(getResources().getString(R.string.web_page))) {
                    webView.loadUrl(homeUrl);
                } else if (item.getTitle().equals(getResources().getString(R.string.web_bookmark))) {
                    bookmarkLayout.setVisibility(View.VISIBLE);
                } else if (item.getTitle().equals(getResources().getString(R.string.add_web_bookmark))) {
                    WebBookmark bookmark = new WebBookmark();
                    // The title and URL come from the page now shown. The bookmark is saved to the
                    // store and appended to the in-memory list, so the panel shows it without a
                    // fresh query.
                    bookmark.content = webView.getTitle();
                    bookmark.url = webView.getUrl();
                    bookmark.uid = userId;
                    bookmarkStore.insertWebBookmark(bookmark);
                    bookmarks.add(bookmark);
                    bookmarkAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(WebClientActivity.this, "添加书签成功！");
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes to handleBack instead of the default, so pressing back neither moves through
        // WebView history nor finishes the activity; leaving is done with the close button.
        handleBack();
    }

    private void handleBack() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }

    /**
     * Fires for events posted under the tag openStreamPlayer; the url argument is ignored and the
     * browser just finishes.
     */
    @Subscriber(tag = "openStreamPlayer", mode = ThreadMode.ASYNC)
    public void openStreamPlayer(String url) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            // Blank content and cleared history stop the current page before the view is detached
            // from its parent and destroyed; the field is then nulled, so the null checks in the
            // arrow listeners skip it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
