/*
 * Process-wide singleton holding at most one RalrirelMachineInstanceManagerContext, which pairs a
 * machine with its stack. The two-argument start installs a given pair and throws if a context is
 * already set. The no-argument start returns the stored context, or builds a new machine with a
 * stack wrapping it. A caller supplying its own machine must call the two-argument start before
 * anything calls the no-argument one.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.util.Log
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack

object RalrirelMachineInstanceManager {

    internal var context: RalrirelMachineInstanceManagerContext? = null

    /**
     * Logs and throws IllegalStateException when a context is already set; otherwise returns
     * without effect.
     */
    private fun checkIllegalContextState() {
        if (context == null) return
        Log.e("recoverState", "RalrirelMachineInstanceManager.create.error.context.already.exists")
        throw IllegalStateException("RalrirelMachineInstanceManager.create.error.context.already.exists")
    }

    /**
     * Disponibiliza o mecanismo de recuperação de estado
     */
    fun start(mainMachine: RalrirelMachine, mainStack: RalrirelMachineStack) {
        checkIllegalContextState()
        Log.d("recoverState", "RalrirelMachineInstanceManager.enableRecovery (${mainMachine.instanceId()})")
        context = RalrirelMachineInstanceManagerContext(mainMachine = mainMachine, mainStack = mainStack)
    }

    /**
     * Inicia o contexto de recuperação caso não exista
     * ou
     * Retorna o contexto atual
     */
    @Throws(IllegalStateException::class)
    fun start(): RalrirelMachineInstanceManagerContext {
        // Elvis hands back the stored context unchanged, so repeated calls share one machine.
        return context ?: let {
            val mainMachine = RalrirelMachine()
            val context = RalrirelMachineInstanceManagerContext(
                mainMachine = mainMachine,
                mainStack = RalrirelMachineStack(mainMachine)
            )
            this.context = context
            Log.d("recoverState", "RalrirelMachineInstanceManager.create (${mainMachine.instanceId()})")
            context
        }
    }

    fun getCurrentContext(): RalrirelMachineInstanceManagerContext? {
        return this.context
    }

}
