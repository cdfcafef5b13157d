/*
 * Robolectric tests for MainActivity that drive its WebView through the Robolectric shadow instead
 * of a real network. Each test calls setup, then acts by selecting bottom navigation items,
 * clicking header buttons or calling the WebViewClient and WebChromeClient callbacks directly. It
 * then checks the last URL loaded or the visible views. The getters look views up again on every
 * access, so they can only be used after setup.
 */
package com.ralrenix.kei.searchroom

import android.support.design.widget.BottomNavigationView
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh controller, and the
     * activity is not created until setup runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web_view)
    private val shadow get() = shadowOf(web)
    private val nav get() = activity.findViewById<BottomNavigationView>(R.id.nav_view)

    /**
     * The id is the language segment, defaulting to "ja"; page("school") gives
     * .../app-ja/school.php followed by the fixed query.
     */
    private fun page(name: String, id: String = "ja") =
        "https://www.rooms.example/zufang/app-$id/$name.php?utm_medium=app&utm_source=chintai&utm_campaign=app_and_chintai"

    // The host's part: the page being loaded enters the history and finishes.
    private fun finishLoading() {
        // The entry is pushed before onPageFinished so that it is already in the history when the
        // activity's client reacts to the finished page.
        shadow.pushEntryToHistory(shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
    }

    private fun view(id: Int) = activity.findViewById<View>(id)

    @Test fun startShowsLaunchThemeThenScreenOnSchool() {
        val started = System.currentTimeMillis()
        controller.setup()
        // Setup must block for at least one second of wall-clock time.
        assertTrue(System.currentTimeMillis() - started >= 1000)
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        val background = TypedValue()
        // With resolveRefs false, data holds the reference id rather than the colour, so it can be
        // compared with the resource id.
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, false)
        assertNotEquals(R.color.launch, background.data)
        for (id in listOf(R.id.headerBackButton, R.id.headerTextView, R.id.headerAboutButton, R.id.webProgressBar, R.id.progressText, R.id.nav_view))
            assertTrue(view(id).isShown)
        assertEquals(R.id.navigation_school, nav.selectedItemId)
        assertEquals(page("school"), shadow.lastLoadedUrl)
    }

    @Test fun tabsLoadTheirPagesAndAnUnknownItemStaysUnselected() {
        controller.setup()
        for ((id, name) in listOf(R.id.navigation_history to "history", R.id.navigation_train to "train", R.id.navigation_area to "area")) {
            nav.selectedItemId = id
            assertEquals(page(name), shadow.lastLoadedUrl)
        }
        // Item 42 is added at runtime; selecting it must leave both the selection and the loaded
        // page on the area tab.
        nav.menu.add(0, 42, 0, "?")
        nav.selectedItemId = 42
        assertEquals(R.id.navigation_area, nav.selectedItemId)
        assertEquals(page("area"), shadow.lastLoadedUrl)
    }

    @Test fun backStepsWithinTheTabButNotIntoThePreviousTab() {
        controller.setup()
        // Finishing school first puts it in the history, so the later back presses have entries to
        // step through.
        finishLoading()
        for (room in listOf("room1", "room2")) {
            shadow.webViewClient.shouldOverrideUrlLoading(web, page(room))
            finishLoading()
        }
        view(R.id.headerBackButton).performClick()
        assertEquals(page("room1"), web.url)
        nav.selectedItemId = R.id.navigation_train
        finishLoading()
        view(R.id.headerBackButton).performClick()
        // After switching tabs, back must stay on train rather than return to the room pages of
        // the school tab.
        assertEquals(page("train"), web.url)
    }

    @Test fun followedLinksStayInTheWebView() {
        controller.setup()
        // Returning true means the client handles the link itself, loading even another host in
        // the same WebView.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, "https://other.example/"))
        assertEquals("https://other.example/", shadow.lastLoadedUrl)
    }

    @Test fun aboutLoadsTheAboutPage() {
        controller.setup()
        view(R.id.headerAboutButton).performClick()
        assertEquals(page("about"), shadow.lastLoadedUrl)
    }

    @Test fun resumeRereadsTheLocaleAndReloadsSchool() {
        controller.setup()
        // zh-HK maps to the Hant page, and zh-SG falls back to ja. Selecting train first shows
        // that resume reloads school whatever tab was active.
        for ((locale, id) in listOf(Locale.JAPAN to "ja", Locale.CHINA to "zh-cmn-Hans", Locale.TAIWAN to "zh-cmn-Hant",
                Locale("zh", "HK") to "zh-cmn-Hant", Locale("zh", "SG") to "ja")) {
            Locale.setDefault(locale)
            nav.selectedItemId = R.id.navigation_train
            controller.pause().resume()
            assertEquals(page("school", id), shadow.lastLoadedUrl)
        }
    }

    @Test fun progressShowsWhileLoadingAndHidesAtTheEnd() {
        controller.setup()
        val bar = view(R.id.webProgressBar) as ProgressBar
        val text = view(R.id.progressText) as TextView
        shadow.webChromeClient.onProgressChanged(web, 40)
        assertEquals(40, bar.progress)
        assertEquals("40%", text.text.toString())
        assertTrue(bar.isShown && text.isShown)
        // Reaching 100 hides both the bar and its percentage text.
        shadow.webChromeClient.onProgressChanged(web, 100)
        assertFalse(bar.isShown || text.isShown)
    }
}
