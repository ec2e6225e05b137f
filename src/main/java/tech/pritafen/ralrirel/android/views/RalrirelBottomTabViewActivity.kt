/*
 * Hosts a bottom-tab screen: onCreate binds to the main machine context whose id comes from the
 * intent or saved state, inflates and themes the layout, and then setupTabs supplies the tab list,
 * pager adapter and menu fragment. Once tabs exist, the menu fragment calls back through the
 * delegate methods to report the selected tab, the bottom safe area and scroll direction, and this
 * activity routes those to the matching tab's machine context or custom fragment.
 * getMachineContext follows selectedIndex after setupTabs and the main id before it. Only the main
 * id is written to saved state.
 */
package tech.pritafen.ralrirel.android.views

import android.os.Bundle
import android.util.Log
import androidx.viewpager.widget.ViewPager
import app.ralrirel.MachineContext
import app.ralrirel.StateRecovery
import app.loader.AppLoaderFragment
import app.loader.BasePlayerActivity
import app.loader.TabLaunchAction
import app.loader.TabPagerAdapter
import app.loader.RalrirelTabViewActivityInput
import com.jakewharton.processphoenix.ProcessPhoenix
import app.support.ThemeUtils
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.models.SafeAreaInsets
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragmentDelegate
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelBottomTabViewActivity : BasePlayerActivity(),
    RalrirelTabViewDelegate,
    RalrirelCustomFragmentDelegate {

    private var machineInstanceId: String? = null
    /**
     * Null until setupTabs runs; while null, scroll and safe-area reports do nothing and onDestroy
     * returns early.
     */
    var activityInput: RalrirelTabViewActivityInput? = null
    /**
     * Index into activityInput.itemList of the shown tab; starts at 0 and changes only in
     * reportSelectedItem, and only for tabs without a custom action.
     */
    private var selectedIndex = 0

    fun getSelectedIndex() = selectedIndex

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val mainRalrirelMachineInstanceId = intent.getStringExtra("paramMainRalrirelMachineInstanceId")
                ?: savedInstanceState?.getString("paramMainRalrirelMachineInstanceId")
                ?: throw Exception("RalrirelTabViewActivity.empty.bundle")

            machineInstanceId = mainRalrirelMachineInstanceId
            val machine = StateRecovery.getOrCreateContext(mainRalrirelMachineInstanceId)
            // A context with no superApp leads to the restart path, and return skips the rest of
            // setup.
            if (machine.superApp == null) {
                restartAfterIllegalState()
                return
            }
            machine.attachActivity(this)
            // Inflated without a parent so the theme background can be applied before
            // setContentView.
            val view = layoutInflater.inflate(R.layout.activity_ralrirel_tab_view, null, false)
            val theme = machine.superApp?.superAppContext?.theme?.let { ThemeUtils.currentTheme(this, it) }
            theme?.backgroundColor?.let {
                view.setBackgroundColor(ThemeUtils.parseColor(it))
            }
            setContentView(view)
            registerActivityListener()
        }catch (e:Exception) {
            Log.e("recoverState", "RalrirelBottomTabViewActivity.onCreate.error ($machineInstanceId)")
            restartAfterIllegalState()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("paramMainRalrirelMachineInstanceId", machineInstanceId)
    }

    /**
     * Must run after onCreate, since it finds views in the content view set there. Each tab's
     * machine context gets this activity attached, and the menu and custom fragments get it as
     * their delegate.
     */
    fun setupTabs(activityInput: RalrirelTabViewActivityInput) {
        this.activityInput = activityInput
        val adapter = TabPagerAdapter(
            fm = supportFragmentManager,
            items = activityInput.itemList,
        )
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = adapter
        // ViewPager keeps this many pages alive on each side of the current one, so with up to 11
        // tabs every page stays alive from any index, e.g. at index 0 the ten to its right are
        // kept.
        viewPager.offscreenPageLimit = 10
        val menuFragment = activityInput.layout.menuFragment
        menuFragment.receiveDelegate(this)
        supportFragmentManager.beginTransaction()
            .replace(R.id.bottomNavigationViewFrame, menuFragment)
            .commitAllowingStateLoss()
        for ((index, item) in activityInput.itemList.withIndex()) {
            val frame = item.ralrirelAppFrame
            val fragment = frame.fragment
            val instanceId = item.ralrirelMachine?.instanceId()
            if (instanceId != null) {
                val machine = StateRecovery.getOrCreateContext(instanceId)
                machine.attachActivity(this)
            }
            val customFragment = item.ralrirelAppFrame.customFragment
            customFragment?.receiveDelegate(this)
            if (fragment is AppLoaderFragment) {
                // Only loader fragments get a retry action, built from the fragment, the tab item,
                // the full input, its index and this activity.
                fragment.retryAction = TabLaunchAction(fragment, item, activityInput, index, this)
            }
        }
        onBackPressedDispatcher.addCallback(backPressCallback)
    }

    override fun notifyScrollDirectionChanged(direction: ScrollDirectionChangedModel) {
        val menuFragment = this.activityInput?.layout?.menuFragment
        menuFragment?.scrollDirectionChanged(direction)
    }

    override fun reportSafeArea(bottom: Int) {
        // Every tab's machine context gets the same insets, status bar height on top and the
        // reported bottom; tabs without a machine are skipped.
        val safeAreaInsets = SafeAreaInsets(getStatusBarHeight(), bottom)
        val tabList = this.activityInput?.itemList
        tabList?.forEach { tabItem ->
            val machine = tabItem.ralrirelMachine
            val instanceId = machine?.instanceId()
            if (instanceId != null) {
                StateRecovery.getOrCreateContext(instanceId)
                    .superApp?.superAppContext?.apply {
                        this.safeAreaInsets = safeAreaInsets
                    }
            }
        }
    }

    /**
     * Returns true when the tap was handled as a selection. Example: with tab 2 shown, tapping tab
     * 1 moves the pager, sends onResume to tab 1's bridge and onLostUserFocus to tab 2's; tapping
     * tab 2 again sends only onUserTappedActiveTab.
     */
    override fun reportSelectedItem(index: Int): Boolean {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Computed before selectedIndex changes so the branches below can tell a switch from a
        // repeat tap.
        val willChangeTab = (this.selectedIndex != index)
        if (index > (viewPager.childCount - 1)) {
            // The pager does not hold a page for this index yet
            return false
        }
        val tabItem = this.activityInput?.itemList?.get(index)
        val frame = tabItem?.ralrirelAppFrame
        // Read before selectedIndex moves, so this is the context of the tab being left.
        val machineBefore = this.getMachineContext()
        val customAction = frame?.customAction
        if (customAction != null) {
            // A custom action runs in place of selection: selectedIndex and the pager stay as they
            // were.
            customAction.action.invoke()
            return false
        }
        this.selectedIndex = index
        viewPager.setCurrentItem(index, false)
        val machine = this.getMachineContext()
        if (machine != null) {
            // A machine without a bridge returns false even though the pager has already moved.
            val bridge = machine.superApp?.ralrirelBridge ?: return false
            if (willChangeTab) {
                bridge.notifyListenerKey(AppListenerCommonKeys.onResume)
                machineBefore?.superApp?.ralrirelBridge?.let { beforeBridge ->
                    beforeBridge.notifyListenerKey(AppListenerCommonKeys.onLostUserFocus)
                }
            } else {
                bridge.notifyListenerKey(
                    AppListenerCommonKeys.onUserTappedActiveTab
                )
            }
            return true
        }
        // Tabs with no machine context fall back to their custom fragment, which gets the same
        // resume or active-tab signal directly.
        val customFragment = frame?.customFragment ?: return false
        if (willChangeTab) {
            customFragment.onResume()
        } else {
            customFragment.onUserTappedActiveTab()
        }
        return true
    }

    override fun getMachineContext(): MachineContext? {
        val machineInstanceId = this.machineInstanceId ?: return null
        val activityInput = this.activityInput
        if (activityInput != null) {
            // Once tabs exist, the selected tab decides the context; a tab without a machine
            // yields null rather than the main context.
            val machine = activityInput.itemList[this.selectedIndex].ralrirelMachine ?:  return null
            return StateRecovery.getOrCreateContext(machine.instanceId())
        }
        return StateRecovery.getOrCreateContext(machineInstanceId)
    }

    fun getTabMenuFragment(): RalrirelCustomAbstractTabUI? = this.activityInput?.layout?.menuFragment

    override fun onDestroy() {
        super.onDestroy()
        val tabList = this.activityInput?.itemList ?: return
        // On a real teardown each tab's context is removed from StateRecovery; during a
        // configuration change they are kept.
        if (!this.isChangingConfigurations) {
            for (item in tabList) {
                val machine = item.ralrirelMachine
                if (machine != null) {
                    StateRecovery.removeContext(machine.instanceId())
                }
                finish()
            }
        }
    }

    fun restartAfterIllegalState() {
        Log.e("recoverState", "RalrirelMachineContext.illegal.state.bottomTabViewActivity ($machineInstanceId)")
        // triggerRebirth restarts the application process; finish closes this activity.
        ProcessPhoenix.triggerRebirth(applicationContext)
        finish()
    }
}
