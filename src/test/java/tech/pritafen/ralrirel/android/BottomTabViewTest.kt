/*
 * Tests RalrirelBottomTabView and the library's simulated bottom bar. Each test builds a
 * TabViewInput whose items are mini-apps, a host fragment or a custom action, and runs it on a
 * configured machine. openTabs then builds the tab activity from the intent the library started,
 * and the test drives tabs through the menu's delegate or through bridge calls on a tab's WebView.
 * Assertions read each WebView's evaluated scripts and loaded URL, the selected index, and the
 * events list. HostMenu and HostTab write into that list, and so does the custom action.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.bridge.BottomTabUI
import app.loader.AppLoaderFragment
import app.loader.RalrirelAppLoaderFragment
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.await
import tech.pritafen.ralrirel.android.MiniAppHost.call
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.failure
import tech.pritafen.ralrirel.android.MiniAppHost.hostActivity
import tech.pritafen.ralrirel.android.MiniAppHost.lastScript
import tech.pritafen.ralrirel.android.customNavigation.RalrirelBottomTabView
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.publicModels.AlternativeInfrastructure
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragmentDelegate
import tech.pritafen.ralrirel.android.publicModels.RalrirelTabViewItemCustomFragment
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.publicModels.TabViewItem
import tech.pritafen.ralrirel.android.publicModels.TabViewItemCustomAction
import tech.pritafen.ralrirel.android.publicModels.TabViewLayout
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R

/** Job 16 (RalrirelBottomTabView) and job 4's bottomTabViewSimulation. */
@RunWith(RobolectricTestRunner::class)
class BottomTabViewTest {

    /** The host's own menu; it keeps the default changeCurrentTab. */
    class HostMenu(val events: MutableList<String> = mutableListOf()) : RalrirelCustomAbstractTabUI() {
        /**
         * Holds whatever receiveDelegate was given; the tests select tabs through it with
         * reportSelectedItem.
         */
        var delegate: RalrirelTabViewDelegate? = null
        override fun receiveDelegate(delegate: RalrirelTabViewDelegate) { this.delegate = delegate }
        override fun scrollDirectionChanged(directionChangeInfos: ScrollDirectionChangedModel) { events += "scroll ${directionChangeInfos.direction}" }
        override fun changeVisibility(show: Boolean) { events += "visible $show" }
    }

    /**
     * Its view is an empty FrameLayout. Only its delegate receipt, taps while active, and resumes
     * are logged to events.
     */
    class HostTab(val events: MutableList<String>) : RalrirelTabViewItemCustomFragment() {
        override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View = FrameLayout(requireContext())
        override fun receiveDelegate(ralrirelCustomFragmentDelegate: RalrirelCustomFragmentDelegate) { events += "delegate" }
        override fun onUserTappedActiveTab() { events += "tapped active" }
        override fun onResume() { super.onResume(); events += "resume" }
    }

    private val events = mutableListOf<String>()

    /** Starts the tab screen the library asked for, as the system would, and waits for its tabs. */
    private fun openTabs(host: Activity): RalrirelBottomTabViewActivity {
        System.gc() // a collection may come before the screen starts; the tabs must still come
        // The intent the library asked the host to start; Robolectric records it but does not
        // start it.
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(RalrirelBottomTabViewActivity::class.java, intent).setup().get()
        // Waits until itemList exists and every tab whose fragment is a RalrirelAppLoaderFragment
        // holds a WebView. Tabs with any other fragment, or with none, count as ready at once.
        await { activity.activityInput?.itemList?.all { it.ralrirelAppFrame.fragment.let { f -> f !is RalrirelAppLoaderFragment || f.webView != null } } == true }
        return activity
    }

    /**
     * Yields null for tabs without a RalrirelAppLoaderFragment, such as the host fragment or the
     * custom action.
     */
    private fun web(activity: RalrirelBottomTabViewActivity, index: Int): WebView? =
        (activity.activityInput!!.itemList[index].ralrirelAppFrame.fragment as? RalrirelAppLoaderFragment)?.webView

    /**
     * Index 0 is wallet and index 1 is savings, both mini-apps. Index 2 is HostTab and index 3 is
     * a custom action that appends "action".
     */
    private fun hostTabs(host: Activity, menu: RalrirelCustomAbstractTabUI) = TabViewInput(TabViewLayout(menu), arrayOf(
        TabViewItem(RunInput(host, slug = "wallet")),
        TabViewItem(RunInput(host, slug = "savings")),
        TabViewItem(fragment = HostTab(events)),
        TabViewItem(customAction = TabViewItemCustomAction(host) { events += "action" }),
    ))

    @Test
    fun hostTabsRunInTheirOwnReplicasAndTheMenuSwitchesThem() {
        val machine = configured()
        val host = hostActivity()
        val menu = HostMenu(events)
        val tabView = RalrirelBottomTabView(machine)
        runBlocking { tabView.run(hostTabs(host, menu)) }
        val activity = openTabs(host)

        val machines = tabView.getRalrirelMachineList()
        // One entry per item. Only the two app tabs get a machine, each with an id that differs
        // from the other's and from the configured machine's, so the set holds three ids.
        assertEquals(4, machines.size)
        assertEquals(listOf(machines[2], machines[3]), listOf(null, null))
        assertEquals(3, setOf(machine.instanceId(), machines[0]!!.instanceId(), machines[1]!!.instanceId()).size)
        val wallet = web(activity, 0)!!
        val savings = web(activity, 1)!!
        assertTrue(shadowOf(wallet).lastLoadedUrl.startsWith("https://wallet.localhost/"))
        assertTrue(shadowOf(savings).lastLoadedUrl.startsWith("https://savings.localhost/index.html?"))
        // The tab activity itself is the delegate handed to the menu.
        assertSame(activity, menu.delegate)
        assertEquals(listOf("delegate"), events)
        assertSame(machines[0], tabView.getCurrentRalrirelMachine())
        // Fires onPageStarted on both app WebViews by hand before the notify scripts below are
        // read from them.
        listOf(wallet, savings).forEach { shadowOf(it).webViewClient.onPageStarted(it, shadowOf(it).lastLoadedUrl, null) }

        val delegate = menu.delegate!!
        // Selecting savings tells wallet onLostUserFocus and savings onResume, and makes savings'
        // machine current. Selecting index 1 again sends onUserTappedActiveTab instead.
        assertTrue(delegate.reportSelectedItem(1))
        assertTrue(lastScript(wallet).contains("notify(\"onLostUserFocus\""))
        assertTrue(lastScript(savings).contains("notify(\"onResume\""))
        assertSame(machines[1], tabView.getCurrentRalrirelMachine())
        delegate.reportSelectedItem(1)
        assertTrue(lastScript(savings).contains("notify(\"onUserTappedActiveTab\""))

        events.clear()
        // The host tab is selectable but has no machine, so none is current. A second tap reaches
        // HostTab.onUserTappedActiveTab. The custom action returns false: it runs the action but
        // leaves index 2 selected.
        assertTrue(delegate.reportSelectedItem(2))
        assertNull(tabView.getCurrentRalrirelMachine())
        delegate.reportSelectedItem(2)
        assertFalse(delegate.reportSelectedItem(3))
        assertTrue(events.toString(), events.contains("resume") && events.takeLast(2) == listOf("tapped active", "action"))
        assertEquals(2, activity.getSelectedIndex())
    }

    @Test
    fun tabAppsReachTheMenuThroughTheBridge() {
        val host = hostActivity()
        val menu = HostMenu(events)
        runBlocking { RalrirelBottomTabView(configured()).run(hostTabs(host, menu)) }
        val activity = openTabs(host)
        val wallet = web(activity, 0)!!

        // Each bar call from wallet reaches HostMenu in order: hide, show, then the scroll
        // direction, which arrives as DOWN.
        assertTrue(call(wallet, "bottomBarHide").contains("resolvePromise"))
        assertTrue(call(wallet, "bottomBarShow").contains("resolvePromise"))
        assertTrue(call(wallet, "scrollDirectionChanged", """{"direction": "down"}""").contains("resolvePromise"))
        assertEquals(listOf("delegate", "visible false", "visible true", "scroll DOWN"), events)
        // The menu can't change its tab: the selection goes back and the app is told why.
        val refused = call(wallet, "bottomBarChangeTab", """{"index": 1}""")
        assertTrue(refused, refused.contains("rejectPromise(") && refused.contains("\"res\":\"changeTab.error: changeTab.not.implemented\""))
        assertEquals(0, activity.getSelectedIndex())
        // An index with no page changes nothing.
        assertTrue(call(wallet, "bottomBarChangeTab", """{"index": 9}""").contains("resolvePromise"))
        assertEquals(0, activity.getSelectedIndex())
    }

    @Test
    fun workspaceWithBottomTabViewSimulationOpensBottomTabUI() {
        val host = hostActivity()
        // The run uses a workspace id instead of a slug. The tab activity's menu is then the
        // library's BottomTabUI, and its bottomBar holds one TextView per tab.
        runBlocking { configured().run(RunInput(host, workspaceId = "ws-tabs")) }
        val activity = openTabs(host)
        val bar = (activity.getTabMenuFragment() as BottomTabUI).bottomBar
        val tabs = (0 until bar.childCount).map { bar.getChildAt(it) as TextView }

        assertEquals(listOf("Wallet", "Savings"), tabs.map { it.text.toString() })
        assertTrue(shadowOf(web(activity, 0)!!).lastLoadedUrl.startsWith("https://wallet.localhost/"))
        val savings = web(activity, 1)!!
        assertTrue(shadowOf(savings).lastLoadedUrl.startsWith("https://savings.localhost/index.html?"))
        // The bar's height reached the tab's machine as its bottom safe area.
        assertTrue(call(savings, "getConfigs").contains("\"safeAreaInsets\":{\"top\":${activity.getStatusBarHeight()},\"bottom\":${bar.height}}"))

        // A click on the second label selects index 1 and turns that label white.
        tabs[1].performClick()
        assertEquals(1, activity.getSelectedIndex())
        assertEquals(Color.WHITE, tabs[1].currentTextColor)
        call(savings, "bottomBarHide")
        // Lets 500 ms of main-looper time pass before the bar's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, bar.visibility)
        call(savings, "bottomBarShow")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.VISIBLE, bar.visibility)
        // With the library's own bar, bottomBarChangeTab resolves and moves the selection to index
        // 0, where HostMenu's default refused it.
        assertTrue(call(savings, "bottomBarChangeTab", """{"index": 0}""").contains("resolvePromise"))
        assertEquals(0, activity.getSelectedIndex())
        assertEquals(Color.WHITE, tabs[0].currentTextColor)
    }

    @Test
    fun aTabWhoseAppFailsGetsALoaderWhoseRetryRunsItAgain() {
        // While down is true the stub server answers every request with 503. Afterwards it returns
        // a configuration listing only wallet.
        var down = true
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (down) MockResponse().setResponseCode(503) else MockResponse()
                .setBody("""{"application":"a","environment":"demo","apps":[{"slug":"wallet","url":"https://wallet.localhost/index.html"}]}""")
        }
        server.start()
        val machine = RalrirelMachine()
        // The config endpoint template is filled with the environment key and bundle id, e.g.
        // "<server>/env-demo?bundleId=<bundle id>".
        val endpoint = AlternativeInfrastructure(server.url("/").toString() + "%s?bundleId=%s")
        runBlocking { machine.configure(ConfigureInput(MiniAppHost.app, "1.0.0", "env-demo", alternativeInfrastructure = endpoint)) }
        val host = hostActivity()
        runBlocking { RalrirelBottomTabView(machine).run(TabViewInput(TabViewLayout(HostMenu(events)), arrayOf(TabViewItem(RunInput(host, slug = "wallet"))))) }
        val activity = openTabs(host)
        val frame = activity.activityInput!!.itemList[0].ralrirelAppFrame

        // Wallet's app failed to load, so its tab holds an AppLoaderFragment instead of an app
        // fragment.
        val loader = frame.fragment as AppLoaderFragment
        // The system rebuilds the screen (rotation, process death) with the failed tab's loader in it.
        val saved = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, it) }
        // The rebuilt activity must restore the loader from the saved state.
        val rebuilt = Robolectric.buildActivity(RalrirelBottomTabViewActivity::class.java, activity.intent).setup(saved).get()
        assertTrue(rebuilt.supportFragmentManager.fragments.any { it is AppLoaderFragment })
        down = false
        // Retry on the original loader runs wallet again. The same frame then holds an added
        // fragment whose WebView loaded wallet's URL with an api_level query.
        loader.requireView().findViewById<View>(R.id.retry_button).performClick()
        await { web(activity, 0) != null }
        assertTrue(frame.fragment!!.isAdded)
        assertTrue(shadowOf(web(activity, 0)!!).lastLoadedUrl.startsWith("https://wallet.localhost/index.html?api_level=25"))
        server.shutdown()
    }

    @Test
    fun emptyListRunTwiceAndTabMethodsOutsideTheTabViewAreRefused() {
        val machine = configured()
        val host = hostActivity()
        val empty = TabViewInput(TabViewLayout(HostMenu(events)), arrayOf())
        // An empty item list is refused before any screen is started.
        assertEquals("RalrirelBottomTabView.empty.runInputList", failure { RalrirelBottomTabView(machine).run(empty) })
        assertNull(shadowOf(host).nextStartedActivity)

        val tabView = RalrirelBottomTabView(machine)
        runBlocking { tabView.run(hostTabs(host, HostMenu(events))) }
        openTabs(host)
        // A RalrirelBottomTabView that already ran refuses a second run.
        assertEquals("RalrirelBottomTabView.already.initialized", failure { tabView.run(hostTabs(host, HostMenu(events))) })

        // A plain player outside any tab view rejects the bar's visibility and tab methods, each
        // with its own methodBeingUsedOutsideOfBottomBar error.
        val player = MiniAppHost.run(configured(), slug = "savings")
        assertTrue(call(player.webView, "bottomBarHide").contains("\"res\":\"changeVisibility.error.methodBeingUsedOutsideOfBottomBar\""))
        assertTrue(call(player.webView, "bottomBarShow").contains("\"res\":\"changeVisibility.error.methodBeingUsedOutsideOfBottomBar\""))
        assertTrue(call(player.webView, "bottomBarChangeTab", """{"index": 0}""").contains("\"res\":\"changeTab.error.methodBeingUsedOutsideOfBottomBar\""))
        // Scroll changes outside the tab view are ignored without a signal.
        assertTrue(call(player.webView, "scrollDirectionChanged", """{"direction": "up"}""").contains("resolvePromise"))
    }
}
