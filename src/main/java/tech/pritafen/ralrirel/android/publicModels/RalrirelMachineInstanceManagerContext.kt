package tech.pritafen.ralrirel.android.publicModels

import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack

/*
* Settings usados apenas para recuperar o estado do ralrirel em caso de crash
* */
data class RalrirelMachineInstanceManagerContext(
    var mainMachine: RalrirelMachine,
    var mainStack: RalrirelMachineStack
)
