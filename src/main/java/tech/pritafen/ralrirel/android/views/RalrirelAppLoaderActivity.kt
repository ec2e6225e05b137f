/*
 * Hosts a single app loader: it reads a JSON-encoded RalrirelAppLoaderInput from the launching
 * intent or from saved state, binds itself to the machine context named by that input's instance
 * id, and places the loader fragment in its layout. The raw JSON is kept so onSaveInstanceState
 * can write it back under the same key onCreate reads, letting a recreated activity rebuild the
 * same loader. Any failure during setup restarts the process through ProcessPhoenix.
 */
package tech.pritafen.ralrirel.android.views

import android.os.Bundle
import android.util.Log
import app.ralrirel.MachineContext
import app.ralrirel.StateRecovery
import app.loader.AppLoaderFragments
import app.loader.BasePlayerActivity
import app.loader.RalrirelAppLoaderInput
import com.jakewharton.processphoenix.ProcessPhoenix
import tech.pritafen.ralrirel.android.models.SafeAreaInsets
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelAppLoaderActivity : BasePlayerActivity() {

    /**
     * Set in onCreate from the parsed input; until then getMachineContext returns null.
     */
    private var machineInstanceId: String? = null
    private var inputJson: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The intent extra wins over saved state; if neither holds the key, the thrown
            // exception lands in the catch below and restarts the process.
            val stringParam = intent.getStringExtra("paramJsonRalrirelAppLoaderInput")
                ?: savedInstanceState?.getString("paramJsonRalrirelAppLoaderInput")
                ?: throw Exception("RalrirelAppLoaderActivity.empty.bundle")
            this.inputJson = stringParam
            val input = JsonUtils.getBaseGson().fromJson(
                stringParam,
                RalrirelAppLoaderInput::class.java
            )
            Log.d("recoverState", "RalrirelAppLoaderActivity.onCreate (${input.RALRIREL_MACHINE_INSTANCE_ID})")
            machineInstanceId = input.RALRIREL_MACHINE_INSTANCE_ID
            val machine = getMachineContext()
            machine?.superApp?.superAppContext?.apply {
                // Only the top inset is known here, from the status bar height; the bottom is set
                // to 0.
                safeAreaInsets = SafeAreaInsets(getStatusBarHeight(), 0)
            }
            machine?.attachActivity(this)
            setContentView(R.layout.activity_ralrirel_app_loader)
            onBackPressedDispatcher.addCallback(backPressCallback)
            val loaderFragment = AppLoaderFragments.newLoaderFragment(stringParam)
            // The loader fragment receives the same raw JSON the activity parsed;
            // commitAllowingStateLoss lets the transaction run even after state has been saved.
            supportFragmentManager.beginTransaction().replace(
                R.id.fl_app_loader_fragment,
                loaderFragment
            ).commitAllowingStateLoss()
            registerActivityListener()
        }catch (e: Exception) {
            // machineInstanceId is still null here if the failure came before it was assigned.
            Log.e("recoverState", "RalrirelAppLoaderActivity.onCreate.error ($machineInstanceId)")
            restartAfterIllegalState()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("paramJsonRalrirelAppLoaderInput", this.inputJson)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Player resources are freed only on a real teardown, not when the activity is recreated
        // for a configuration change or when the inherited suppressResume flag is set.
        if (!suppressResume && !isChangingConfigurations) {
            val machine = getMachineContext()
            machine?.superApp?.freePlayerResources()
            finish()
        }
    }

    override fun getMachineContext(): MachineContext? {
        val machineInstanceId = this.machineInstanceId ?: return null
        return StateRecovery.getOrCreateContext(machineInstanceId)
    }

    fun restartAfterIllegalState() {
        Log.e("recoverState", "RalrirelMachineContext.illegal.state.RalrirelAppLoaderActivity ($machineInstanceId)")
        // triggerRebirth restarts the application process; finish closes this activity.
        ProcessPhoenix.triggerRebirth(applicationContext)
        finish()
    }

}
