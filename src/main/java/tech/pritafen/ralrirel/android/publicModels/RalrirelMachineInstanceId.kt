package tech.pritafen.ralrirel.android.publicModels

/**
 * The id of a Ralrirel machine, as returned by RalrirelMachine.instanceId().
 */
typealias RalrirelMachineInstanceId = String
