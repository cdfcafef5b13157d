/*
 * Shows one WebView that loads locale-specific pages of a single site, picked from a bottom
 * navigation bar, plus a header with back and about buttons. onCreate and onResume first set
 * localeId from the device locale, because every URL embeds it. Selecting a tab sets
 * clearHistoryFlag, and the WebViewClient clears history once that page finishes, so going back
 * stays within the current tab. A WebChromeClient mirrors load progress into a bar and a
 * percentage label.
 */
package com.ralrenix.kei.searchroom

import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var navView: BottomNavigationView
    private lateinit var webView: WebView
    private lateinit var headerText: TextView
    /**
     * Set by each tab selection and reset in onPageFinished; while it is true, the next finished
     * page clears the back history.
     */
    private var clearHistoryFlag = false
    /**
     * getLocaleId must assign this before any URL is built; reading it earlier throws, because it
     * is lateinit.
     */
    private lateinit var localeId: String

    private val onNavigationItemSelectedListener =
        object : BottomNavigationView.OnNavigationItemSelectedListener {
            // Returning true marks the item as selected; an unknown id returns false but leaves
            // the flag set, so the next finished page still clears history.
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                clearHistoryFlag = true
                when (item.itemId) {
                    R.id.navigation_history -> {
                        webView.loadUrl("https://www.rooms.example/zufang/app-$localeId/history.php?utm_medium=app&utm_source=chintai&utm_campaign=app_and_chintai")
                        return true
                    }
                    R.id.navigation_school -> {
                        webView.loadUrl( "https://www.rooms.example/zufang/app-$localeId/school.php?utm_medium=app&utm_source=chintai&utm_campaign=app_and_chintai" )
                        return true
                    }
                    R.id.navigation_train -> {
                        webView.loadUrl( "https://www.rooms.example/zufang/app-$localeId/train.php?utm_medium=app&utm_source=chintai&utm_campaign=app_and_chintai" )
                        return true
                    }
                    R.id.navigation_area -> {
                        webView.loadUrl( "https://www.rooms.example/zufang/app-$localeId/area.php?utm_medium=app&utm_source=chintai&utm_campaign=app_and_chintai" )
                        return true
                    }
                }
                return false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 地域情報からURLを作成
        getLocaleId()

        // 最低１秒間はスプラッシュ画面を表示する。
        try { Thread.sleep(1000) } catch (e: InterruptedException) { e.printStackTrace() }
        // Must come before setContentView, since the theme applies only to views inflated
        // afterwards.
        setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // WebViewの設定
        webView = findViewById(R.id.web_view)
        val progressBar : ProgressBar = findViewById(R.id.webProgressBar)
        val progressTextView : TextView = findViewById(R.id.progressText)
        val webSettings = webView.settings

        // javascriptを有効に
        webSettings.javaScriptEnabled = true

        // 混在コンテンツ（https ページ内の http コンテンツ）は互換モードで扱う（画像等の受動的コンテンツのみ読み込む）。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webViewClient = object : WebViewClient() {
            // Loading the URL in the same view and returning true keeps every followed link inside
            // this WebView instead of handing it elsewhere.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url) // シングルWebViewを使い続ける
                return true
            }

            // タブ切り替え後のページ読み込み完了時に履歴を消去する
            override fun onPageFinished(view: WebView?, url: String?) {
                // Clearing here, after the tab's page has loaded, leaves that page as the first
                // entry in the history.
                if (clearHistoryFlag) {
                    webView.clearHistory()
                    clearHistoryFlag = false
                }
                super.onPageFinished(view, url)
            }
        }

        // 読み込み中の進み具合を表示する
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // For example, 40 shows "40%" with the bar and label visible; at 100 both are
                // hidden.
                val visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                progressBar.progress = newProgress
                progressBar.visibility = visibility
                progressTextView.text = "$newProgress%"
                progressTextView.visibility = visibility
            }
        }

        headerText = findViewById(R.id.headerTextView)

        // ヘッダーの戻るボタンクリックで一つ戻る
        findViewById<ImageButton>(R.id.headerBackButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?){
                // Because history is cleared after each tab switch, this only reaches pages opened
                // within the current tab.
                webView.goBack()
            }
        })

        // ヘッダーのボタンクリックで this app について ページに遷移する
        findViewById<ImageButton>(R.id.headerAboutButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                webView.loadUrl("https://www.rooms.example/zufang/app-${localeId}/about.php?utm_medium=app&utm_source=chintai&utm_campaign=app_and_chintai")
            }
        })

        // 起動時のトップ画面
        navView.selectedItemId = R.id.navigation_school

    }

    /**
     * Setting selectedItemId runs the listener, so resuming reloads the school tab with the
     * refreshed localeId and clears its history.
     */
    override fun onResume() {
        getLocaleId()
        // 起動時のトップ画面
        navView.selectedItemId = R.id.navigation_school
        super.onResume()
    }

    private fun getLocaleId() {
        // 地域情報からURLを作成
        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country

        // Japanese and any unlisted language map to "ja"; Chinese maps to Simplified for CN and to
        // Traditional for TW or HK. Other Chinese regions also fall back, so zh with country SG
        // yields "ja".
        localeId = if (language == "ja") {
            "ja"
        } else if (language == "zh" && country == "CN") {
            "zh-cmn-Hans"
        } else if (language == "zh" && (country == "TW" || country == "HK")) {
            "zh-cmn-Hant"
        } else {
            "ja"
        }
    }
}
