package tech.pritafen.ralrirel.android.publicModels

import java.util.UUID

/**
 * Observer told when a Ralrirel app is destroyed, with its machine id and possibly unknown UUID.
 */
interface OnDestroyListener {

    /**
     * Notifica o observador de que o aplicativo está sendo destruído.
     *
     * @param instanceId Identificador da máquina Ralrirel.
     * @param uuid UUID do aplicativo em destruição ({@code null} caso não possa ser determinado).
     */
    fun onDestroy(instanceId: RalrirelMachineInstanceId, uuid: UUID?);

}
