/*
 * Hosts a single web page inside an activity and adapts the web view's events to the app. The
 * subclass supplies the starting URL through the "url" intent extra, and onCreate configures the
 * page and starts loading it. A video-aware chrome client drives the title bar, the window
 * progress bar, fullscreen mode and file picking. A listener decides per link whether to dial,
 * hand off, open a PDF or defer to the subclass. Subclasses implement the abstract hooks for URL
 * handling, JavaScript handler registration, the "more" menu and the user agent.
 */
package so.dian.framework.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import so.dian.framework.R
import so.dian.framework.constant.BaseConstant
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.framework.web.BridgeWebView
import so.dian.framework.web.VideoEnabledWebChromeClient
import so.dian.framework.web.VideoEnabledWebView

/**
 * Subclasses must implement the abstract hooks below. onCreate calls them in this order:
 * setWebViewUserAgent, then handleUrl for the first URL, then registerHandler after every finished
 * page.
 */
abstract class BaseWebActivity : BaseActivity() {

    /**
     * onCreate creates this client, and it stays null if onCreate finishes early. onActivityResult
     * reads the pending file chooser callbacks from it.
     */
    internal var webChromeClient: VideoEnabledWebChromeClient? = null
    protected var webRefresh: TextView? = null
    protected var webClose: TextView? = null
    internal var webMore: TextView? = null
    internal var llCustom: LinearLayout? = null
    internal var webTitle: TextView? = null
    internal var webBack: TextView? = null
    protected var mDrawerLayout: DrawerLayout? = null
    private var url: String? = null

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this call comes before
        // setContentView.
        window.requestFeature(Window.FEATURE_PROGRESS)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base_web)

        /* Get params from intent */
        url = intent.extras!!.getString("url")
        // An empty or null URL closes the activity before any view is wired up.
        if (TextUtils.isEmpty(url)) {
            finish()
            return
        }

        val tmpWebView = findViewById<View>(R.id.webView) as VideoEnabledWebView
        setWebViewUserAgent(tmpWebView)

        mDrawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout?

        val loadingView = layoutInflater.inflate(R.layout.status_loading, null)
        val nonVideoLayout = findViewById<View>(R.id.nonVideoLayout) as RelativeLayout
        val videoLayout = findViewById<View>(R.id.videoLayout) as RelativeLayout
        val webView = findViewById<View>(R.id.webView) as VideoEnabledWebView
        webChromeClient = object : VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Titles that begin with "http" are skipped, so a URL-like title never replaces
                // the header text. The non-null assertion is safe only because webTitle is looked
                // up before the first load begins.
                if (!TextUtils.isEmpty(title) && !title.startsWith("http")) {
                    webTitle!!.setText(title)
                }
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
                // WebView reports progress from 0 to 100, but the window progress bar runs from 0
                // to 10000. Scaling by 100 maps 50 to 5000, which is half full.
                setProgress(progress * 100)
            }
        }
        webChromeClient!!.setOnToggledFullscreen(object : VideoEnabledWebChromeClient.ToggledFullscreenCallback {
            override fun toggledFullscreen(fullscreen: Boolean) {
                if (fullscreen) {
                    val attrs = window.attributes
                    // Entering fullscreen ORs both flags into the window flags. Leaving it clears
                    // them with AND of the inverted bit, which keeps every other flag unchanged.
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    window.attributes = attrs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    }
                } else {
                    val attrs = window.attributes
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    window.attributes = attrs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                    }
                }

            }
        })
        webChromeClient!!.setActivity(this)
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).setWebChromeClient(webChromeClient)
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).setWebViewClientListener(object : BridgeWebView.WebViewClientListener {
            // Checks run in a fixed order: tel: links, then .apk, then .pdf, then everything else.
            // Only the tel: branch and the fallback return true, so WebView does not load those
            // URLs itself. For .apk and .pdf the handoff happens and WebView still proceeds with
            // the load.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!TextUtils.isEmpty(url) && url.startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    val data = Uri.parse(url)
                    intent.data = data
                    startActivity(intent)
                    return true
                } else {
                    if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
                        try {
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return false
                    } else {
                        if (!TextUtils.isEmpty(url) && url.endsWith(".pdf")) {
                            ModuleManager.instance.operatorModule!!.openPdf(this@BaseWebActivity, url)
                            return false
                        } else {
                            handleUrl(view, url, false)
                            return true
                        }
                    }
                }

            }

            public override fun onPageFinished(view: WebView, url: String) {
                // This runs on every finished page, not just the first one, so registerHandler can
                // be called many times in one session.
                registerHandler()
            }
        })


        (findViewById<View>(R.id.webView) as VideoEnabledWebView).clearHistory()

        (findViewById<View>(R.id.webView) as VideoEnabledWebView).clearFormData()

        (findViewById<View>(R.id.webView) as VideoEnabledWebView).clearCache(true)

        // Caching is turned off and the cache was just cleared, so every visit fetches fresh
        // content. JavaScript, DOM storage and databases stay enabled for the pages.
        var webSettings: WebSettings = (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings()
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webSettings.setJavaScriptEnabled(true)
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings().setDomStorageEnabled(true)
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings().setDatabaseEnabled(true)

        (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings().setAppCacheEnabled(true)

        // Enable zooming in web view
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings().setBuiltInZoomControls(true)


        (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings().setSaveFormData(true)

        webSettings!!.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true)

        webSettings.setGeolocationEnabled(true)

        (findViewById<View>(R.id.webView) as VideoEnabledWebView).requestFocus()
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
        // The database path is set only below KitKat, and only when external cache storage exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && (findViewById<View>(R.id.webView) as VideoEnabledWebView).getContext().getExternalCacheDir() != null) {
            (findViewById<View>(R.id.webView) as VideoEnabledWebView).getSettings().setDatabasePath((findViewById<View>(R.id.webView) as VideoEnabledWebView).getContext().getExternalCacheDir()!!.getAbsolutePath())
        }


        // These lookups must come before handViewBackAndForward, which dereferences them with
        // non-null assertions.
        webTitle = findViewById<View>(R.id.webview_title) as TextView?
        webBack = findViewById<View>(R.id.webview_back) as IconTextView?
        webClose = findViewById<View>(R.id.webview_close) as IconTextView?
        webRefresh = findViewById<View>(R.id.webview_refresh) as IconTextView?
        webMore = findViewById<View>(R.id.webview_more) as IconTextView?
        llCustom = findViewById<LinearLayout>(R.id.ll_custom)

        handViewBackAndForward()

        // The first load passes close as true, while links followed later pass false.
        handleUrl(findViewById<WebView>(R.id.webView), url!!, true)
    }

    /**
     * Forwards the activity's resume to the web view.
     */
    public override fun onResume() {
        super.onResume()
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).onResume()
    }

    /**
     * Forwards the activity's pause to the web view.
     */
    public override fun onPause() {
        super.onPause()
        (findViewById<View>(R.id.webView) as VideoEnabledWebView).onPause()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes this activity to the chrome client again after a configuration change.
        webChromeClient!!.setActivity(this)
    }

    /**
     * Holds the time of the last back press on a main page. Its initial value of 0 means the first
     * press always shows the toast.
     */
    private var firstTime = 0L

    override fun onBackPressed() {
        // If the web view has no current URL, the activity simply finishes.
        val currUrl = (findViewById<View>(R.id.webView) as VideoEnabledWebView).getUrl()
        if (!TextUtils.isEmpty(currUrl)) {
            var isMain = false
            // A page counts as main if its URL starts with the login prefix or equals the root
            // address exactly.
            if (currUrl.startsWith("https://o.partner.example/login")
                    || currUrl == "https://o.partner.example/") {
                isMain = true
            }
            if (isMain) {
                // On the main pages a second press within two seconds exits the app
                if (System.currentTimeMillis() - firstTime > 2000) {
                    toast("再按一次退出程序")
                    // Example: a press at 10000 ms is stored, and a second press at 11500 ms gives
                    // a difference of 1500. That is not over 2000, so the activity finishes and
                    // the process exits.
                    firstTime = System.currentTimeMillis()
                } else {
                    finish()
                    System.exit(0)
                }
            } else {
                // Off the main pages, back walks the web history and refreshes the header with the
                // view's current title. When there is no history left, the activity closes.
                if ((findViewById<View>(R.id.webView) as VideoEnabledWebView).canGoBack()) {
                    (findViewById<View>(R.id.webView) as VideoEnabledWebView).goBack()
                    webTitle?.setText((findViewById<View>(R.id.webView) as VideoEnabledWebView).getTitle())
                } else {
                    finish()
                }
            }
        } else {
            finish()
        }
    }


    fun handViewBackAndForward() {
        // The header back button reuses onBackPressed, so it gets the same double-press exit and
        // history rules.
        webBack!!.setOnClickListener(View.OnClickListener { onBackPressed() })

        webClose!!.setOnClickListener(View.OnClickListener { finish() })

        webRefresh!!.setOnClickListener(View.OnClickListener { (findViewById<View>(R.id.webView) as VideoEnabledWebView).reload() })

        webMore!!.setOnClickListener(View.OnClickListener { v -> showMore(v) })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // This local URL shadows the field, so the field keeps the first URL. The new URL goes
        // straight to loadUrl without passing through handleUrl.
        val url = intent?.extras?.getString("url")
        if (!TextUtils.isEmpty(url)) {
            val tmpWebView = findViewById<View>(R.id.webView) as VideoEnabledWebView?
            tmpWebView?.loadUrl(url!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are handled when either the request code matches the photo picker or the result
        // code is 102.
        if (requestCode == BaseConstant.REQUEST_CODE_PICK_PHOTO || resultCode == 102) {
            var valueCallbackLowerVerion: ValueCallback<Uri>? = null
            var valueCallbackHighVersion: ValueCallback<Array<Uri>>? = null


            if (webChromeClient != null) {
                valueCallbackHighVersion = webChromeClient!!.getValueCallbackHighVersion()
                valueCallbackLowerVerion = webChromeClient!!.getValueCallbackLowerVerion()

                // Hand the picked file back to the pending file chooser callback
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (valueCallbackHighVersion != null) {
                        // From Lollipop on, the platform parses the result intent into the URI
                        // array expected by the chooser.
                        valueCallbackHighVersion.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                        valueCallbackHighVersion = null
                    }
                } else {

                    var returnUri: Uri? = null
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // Before Lollipop, only the first entry of the "images" string list is
                        // used. For example, ["a.jpg", "b.jpg"] delivers Uri.parse("a.jpg").
                        val uris = data.extras!!.getStringArrayList("images")
                        if (uris != null && uris.size > 0 && uris[0] != null) {
                            returnUri = Uri.parse(uris[0])
                        }
                    }
                    if (valueCallbackLowerVerion != null) {
                        if (returnUri != null) {
                            valueCallbackLowerVerion.onReceiveValue(returnUri)
                        } else {
                            // Null is delivered when nothing was picked, which still completes the
                            // pending chooser request.
                            valueCallbackLowerVerion.onReceiveValue(null)
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives the "more" button view that was clicked.
     */
    protected abstract fun showMore(view: View)

    /**
     * Called after every page finishes loading.
     */
    protected abstract fun registerHandler()

    /**
     * Called for the first URL with close set to true, and for link navigations not caught by the
     * tel:, .apk or .pdf rules with close set to false.
     */
    protected abstract fun handleUrl(view: WebView, url: String, close: Boolean)

    protected abstract fun synCookies(url: String)

    /**
     * Called in onCreate before the chrome client, the listener and the settings are applied.
     */
    protected abstract fun setWebViewUserAgent(webView: WebView)

    companion object {

        private var TAG = "BaseWebActivity"
    }

}
