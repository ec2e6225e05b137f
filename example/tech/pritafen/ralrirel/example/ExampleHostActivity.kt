package tech.pritafen.ralrirel.example

import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RunInput

/**
 * The example host: a screen of the host app that creates a machine, configures it against the
 * platform's backend, gives the mini-apps one native method and runs the "wallet" mini-app.
 */
class ExampleHostActivity : Activity() {

    val machine = RalrirelMachine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The method is exposed before configure and run, so it is in place by the time the
        // mini-app can call it.
        machine.bridge.exposeMethod("example", "greet") { params ->
            "Hello, ${params.data.optString("name")}, from the host app"
        }
        // configure and run are suspend calls in one coroutine, so run starts only after configure
        // has returned.
        CoroutineScope(Dispatchers.Main).launch {
            machine.configure(ConfigureInput(this@ExampleHostActivity, "1.0.0", "env-demo"))
            println("configured: environment env-demo, machine ${machine.instanceId()}")
            machine.run(RunInput(this@ExampleHostActivity, slug = "wallet"))
        }
    }
}
