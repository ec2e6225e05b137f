package tech.pritafen.ralrirel.android.customNavigation

import android.util.Log
import java.util.Stack
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

class RalrirelMachineStack(defaultRalrirelMachineInstance: RalrirelMachine?) {
    private val stack = Stack<RalrirelMachine>()
    private val map = HashMap<String, RalrirelMachine>()

    init {
        if (defaultRalrirelMachineInstance != null) {
            stack.push(defaultRalrirelMachineInstance)
            map[defaultRalrirelMachineInstance.instanceId()] = defaultRalrirelMachineInstance
        }
    }

    // Método para remover um item específico
    internal fun remove(instanceId: String) {
        Log.d("RalrirelMachineStack", "state.remove($instanceId)")
        // Looks up by map key, which may be an alternativeId rather than the machine's own
        // instance id.
        val machine = map.remove(instanceId)
        // Stack.remove(null) finds nothing and returns false, so an unknown id leaves the stack
        // unchanged.
        val success = stack.remove(machine)
        Log.d(
            "recoverState",
            "state.remove($instanceId) success($success)"
        )
        Log.d("RalrirelMachineStack", "state.remove new size (${stack.size})")
    }

    // Método para ver o item no topo da pilha sem removê-lo
    fun peek(): RalrirelMachine {
        // Throws EmptyStackException when the stack is empty, which happens if no default instance
        // was given.
        return stack.peek()
    }

    // Método para remover o item mais recentemente adicionado
    fun pop(): RalrirelMachine {
        // The bottom machine is never popped; with one entry left, pop returns it and leaves stack
        // and map unchanged.
        if (stack.size > 1) {
            val machine = stack.pop()
            map.remove(machine.instanceId())
            return machine
        }
        return stack.peek()
    }

    // Método para buscar um item específico por identificador
    fun get(id: String): RalrirelMachine? {
        return map[id]
    }

    suspend fun createReplicaInstance(): RalrirelMachine {
        val ralrirelMachine = stack.peek()
        return createReplicaFrom(ralrirelMachine)
    }

    // Registers the replica under alternativeId when given, else under its own instance id.
    internal suspend fun createReplicaFrom(ralrirelMachine: RalrirelMachine, alternativeId: String? = null): RalrirelMachine {
        val newRalrirelMachine = ralrirelMachine.createReplica()
        stack.push(newRalrirelMachine)
        // A replica stored under alternativeId cannot be found by get with its own instance id.
        map[alternativeId ?: newRalrirelMachine.instanceId()] = newRalrirelMachine
        // Drops the replica from the stack once it stops, so stopped machines are not returned by
        // peek or get; it is removed under the key it was stored with.
        newRalrirelMachine.addOnStopListener { instanceId ->
            remove(alternativeId ?: instanceId)
        }
        Log.d(
            "RalrirelMachineStack",
            "state.createReplicaInstance new size(${stack.size})"
        )
        return newRalrirelMachine
    }

    // Create a instance from Ralrirel App Methods using the current RalrirelMachine instance.
    suspend fun createReplicaAndRunFromExposedMethods(sharedMethodParams: SharedMethodParams): RalrirelMachine {
        val bodyJSON = sharedMethodParams.data
        // Absent keys become null rather than throwing, so each field is optional in the body.
        val slug = if (bodyJSON.has("slug")) bodyJSON.getString("slug") else null
        val workspaceId = if (bodyJSON.has("workspaceId")) bodyJSON.getString("workspaceId") else null
        val initParams = if (bodyJSON.has("initParams")) bodyJSON.getJSONObject("initParams") else null

        val machine = createReplicaInstance()
        try {
            machine.run(
                RunInput(
                    sharedMethodParams.androidUIContext,
                    workspaceId,
                    slug,
                    initParams,
                )
            )
        } catch (e: Exception) {
            // A replica whose run fails is removed before rethrowing, so no half-started machine
            // stays on the stack.
            e.printStackTrace()
            remove(machine.instanceId())
            throw e
        }
        return machine
    }
}
