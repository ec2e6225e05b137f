/*
 * Launches a bottom-tab activity and fills its tabs once that activity hands itself back through a
 * callback. run first checks its input and refreshes the environment config if any requested app
 * slug is missing. It then starts RalrirelBottomTabViewActivity with a replica machine's instance
 * id and stores a callback under that same id through StateRecovery. When the callback runs on the
 * main thread, it builds tab items, with each app tab running in its own replica machine, and
 * passes them to setupTabs. The machine list, item list and weak activity reference hold state
 * that the getters read later.
 */
package tech.pritafen.ralrirel.android.customNavigation

import android.app.Activity
import android.content.Intent
import android.util.Log
import app.ralrirel.FetchEnvironmentConfig
import app.ralrirel.StateRecovery
import app.loader.AppFrame
import app.loader.AppLoaderFragment
import app.loader.RalrirelTabViewActivityInput
import app.loader.RalrirelTabViewActivityItem
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/**
 * The main machine is never run here; run uses its superApp for the config check and makes
 * replicas of it.
 */
class RalrirelBottomTabView(
    private val mainRalrirelMachine: RalrirelMachine
) {

    /**
     * Holds a machine for each app tab and null for each fragment or custom-action tab. Every
     * branch adds to this list and the item list together, so their indexes match. A non-empty
     * list makes a second run call throw.
     */
    internal val ralrirelMachineList = mutableListOf<RalrirelMachine?>()
    /**
     * Filled only on the first callback; later callbacks reuse it as it is.
     */
    internal val ralrirelTabViewActivityItemList = mutableListOf<RalrirelTabViewActivityItem>()
    /**
     * Held weakly, so it does not keep the activity alive; the getters see null before the
     * callback runs or after the activity is collected.
     */
    internal var playerRef = WeakReference<RalrirelBottomTabViewActivity>(null)

    @Throws(Exception::class)
    suspend fun run(tabViewInput: TabViewInput) {
        // This guard checks the machine list, which is filled only inside the callback.
        if (ralrirelMachineList.size > 0) throw Exception("RalrirelBottomTabView.already.initialized")
        if (tabViewInput.tabViewItemList.isEmpty()) throw Exception("RalrirelBottomTabView.empty.runInputList")

        // Exceptions inside are logged and swallowed there, so the launch goes ahead either way.
        checkRequiredRalrirelAppsToRun(tabViewInput, mainRalrirelMachine)

        // This replica's instance id is both the intent extra and the StateRecovery key, which
        // links the started activity to waitCallback; each app tab later gets its own replica of
        // it.
        val machine = mainRalrirelMachine.createReplica()
        val firstTabViewItem = tabViewInput.tabViewItemList[0]
        // Only the first item supplies the context: its run input first, then its fragment, then
        // its custom action.
        val context = firstTabViewItem.runInput?.context
            ?: firstTabViewItem.fragment?.context
            ?: firstTabViewItem.customAction?.context
            ?: throw IllegalArgumentException("context.not.found")

        val paramMainRalrirelMachineInstanceId = machine.instanceId()
        val intent = Intent(context, RalrirelBottomTabViewActivity::class.java)
            .putExtra("paramMainRalrirelMachineInstanceId", paramMainRalrirelMachineInstanceId)

        // Flags from the caller replace the whole default set; the default starts a new task and
        // clears any existing one.
        intent.addFlags(tabViewInput.intentFlags ?: (
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        context.startActivity(intent)

        // Invoked once the tab activity is up; fills its tabs on the main thread
        val waitCallback: (Activity) -> Unit = { player ->
            CoroutineScope(Dispatchers.Main).launch {
                // Any other activity type is ignored, and both lists stay untouched.
                if (player !is RalrirelBottomTabViewActivity) return@launch
                playerRef = WeakReference(player)

                // A later callback with a new activity skips building, so it only updates
                // playerRef and calls setupTabs again with the existing items.
                if (ralrirelTabViewActivityItemList.isEmpty()) {
                    for (tabViewItem in tabViewInput.tabViewItemList) {
                        val runInput = tabViewItem.runInput

                        // Tabs without a run input become items that are already loaded and have
                        // no machine. An item with neither a fragment nor a custom action adds
                        // nothing to either list.
                        if (runInput == null) {
                            when {
                                tabViewItem.fragment != null -> {
                                    ralrirelTabViewActivityItemList.add(
                                        RalrirelTabViewActivityItem(
                                            ralrirelMachine = null,
                                            ralrirelAppFrame = AppFrame(
                                                customFragment = tabViewItem.fragment,
                                                isLoaded = true
                                            )
                                        )
                                    )
                                    ralrirelMachineList.add(null)
                                }

                                tabViewItem.customAction != null -> {
                                    ralrirelTabViewActivityItemList.add(
                                        RalrirelTabViewActivityItem(
                                            ralrirelMachine = null,
                                            ralrirelAppFrame = AppFrame(
                                                customAction = tabViewItem.customAction,
                                                isLoaded = true
                                            )
                                        )
                                    )
                                    ralrirelMachineList.add(null)
                                }
                            }

                            continue
                        }

                        // The machine is added before running so the lists stay aligned even when
                        // the run fails.
                        val ralrirelMachine = machine.createReplica()
                        ralrirelMachineList.add(ralrirelMachine)

                        // The copy takes the tab activity and is used both for the run and for the
                        // fallback loader fragment.
                        val newRunInput = runInput.copy(player)

                        try {
                            val runOutput = ralrirelMachine.runInFrame(newRunInput)
                            ralrirelTabViewActivityItemList.add(
                                RalrirelTabViewActivityItem(
                                    ralrirelMachine = ralrirelMachine,
                                    ralrirelAppFrame = AppFrame(
                                        fragment = runOutput.fragment,
                                        isLoaded = true
                                    )
                                )
                            )
                        } catch (error: Exception) {
                            // A failed run still yields an item: an AppLoaderFragment built from
                            // the same superApp and run input and marked not loaded, which keeps
                            // the tab count and order.
                            ralrirelTabViewActivityItemList.add(
                                RalrirelTabViewActivityItem(
                                    ralrirelMachine = ralrirelMachine,
                                    ralrirelAppFrame = AppFrame(
                                        fragment = AppLoaderFragment(
                                            superApp = ralrirelMachine.superApp,
                                            runInput = newRunInput
                                        ),
                                        isLoaded = false
                                    )
                                )
                            )

                            Log.e("RalrirelBottomTabView", "runInFrame.error", error)
                        }
                    }
                }

                try {
                    // The array is a snapshot of the list at this moment; errors from setupTabs
                    // are only logged.
                    player.setupTabs(
                        activityInput = RalrirelTabViewActivityInput(
                            layout = tabViewInput.tabViewLayout,
                            itemList = ralrirelTabViewActivityItemList.toTypedArray()
                        )
                    )
                } catch (error: Exception) {
                    Log.e("RalrirelBottomTabView", "player.loadView.error", error)
                }
            }
        }

        val machineContext = StateRecovery.getOrCreateContext(paramMainRalrirelMachineInstanceId)
        machineContext.waitCallback = waitCallback
    }

    fun getRalrirelMachineList(): List<RalrirelMachine?> = this.ralrirelMachineList

    /**
     * Looks up the item at the activity's selected index and returns its machine. It is null when
     * the activity is gone, the activity has no input yet, or the tab is a fragment or
     * custom-action tab.
     */
    fun getCurrentRalrirelMachine(): RalrirelMachine? = this.playerRef.get()
        ?.let { player ->
            player.activityInput
                ?.let { activityInput ->
                    activityInput.itemList[player.getSelectedIndex()].ralrirelMachine
                }
        }

    fun getMainView(): Activity? = this.playerRef.get()

    /**
     * Matches each run-input slug against the cached config by slug or slug alias. For example,
     * with slugs a and b and a config that lists only a, b misses and one forced fetch runs; its
     * result is not read here.
     */
    @Throws(Exception::class)
    private suspend fun checkRequiredRalrirelAppsToRun(tabViewInput: TabViewInput, ralrirelMachine: RalrirelMachine) {
        try {
            val superApp = ralrirelMachine.superApp

            val configureRalrirelEnvironmentResponse = FetchEnvironmentConfig(superApp,
                forceRefresh = false
            ).fetch()

            val tabViewInputAppSlugs = tabViewInput.tabViewItemList
                .mapNotNull { it.runInput?.slug }

            // The cached fetch above has already run; tabs without run inputs only skip the forced
            // refresh.
            if (tabViewInputAppSlugs.isEmpty()) return

            for (slug in tabViewInputAppSlugs) {
                val environmentApp = configureRalrirelEnvironmentResponse
                    ?.apps
                    ?.find { app ->
                        app.slug == slug || app.slugAlias?.contains(slug) == true
                    }

                // One missing slug is enough to refresh the environment from the backend; the loop
                // stops after that single reload.
                if (environmentApp == null) {
                    Log.i("RalrirelBottomTabView", "checkRequiredAppsToRun: missing required ralrirel-apps")

                    FetchEnvironmentConfig(ralrirelMachine.superApp, forceRefresh = true).fetch()
                    break
                }
            }
        } catch (error: Exception) {
            // Any failure, including one from either fetch, is logged and not rethrown.
            Log.i("RalrirelBottomTabView", "error.checkRequiredAppsToRun")
        }
    }

}
