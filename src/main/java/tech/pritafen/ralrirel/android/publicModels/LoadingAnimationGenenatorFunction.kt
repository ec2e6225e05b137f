package tech.pritafen.ralrirel.android.publicModels

import android.content.Context

/*
    Function arguments -> 1. Context the lambda should work with. Can be null.
                          2. instanceId: RalrirelMachineInstanceId. It identifies the machine the progress loader belongs to.
    Function return type -> RalrirelProgressLoader object. Both dismiss and show functions are required to be implemented by the developer.
*/
typealias LoadingAnimationGenenatorFunction =  (context: Context?, instanceId: RalrirelMachineInstanceId) -> RalrirelProgressLoader
