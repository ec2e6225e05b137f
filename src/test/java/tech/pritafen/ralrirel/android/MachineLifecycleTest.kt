/*
 * Checks a RalrirelMachine's lifecycle: stop, replicas and the RalrirelMachineStack that tracks
 * them, native navigation that opens apps in replicas, and recovery of a loader screen whose
 * machine is gone. Machines come from MiniAppHost.configured, and running an app gives a Player
 * whose activity, WebView and bridge answers are inspected. Stopping a replica takes it off the
 * stack, so the top falls back to the main machine, which pop never removes.
 */
package tech.pritafen.ralrirel.android

import android.os.Bundle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.app
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.MiniAppHost.stops
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack
import tech.pritafen.ralrirel.android.publicModels.RalrirelMachineInstanceManager
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity

/** The machine's life: stop, replicas and their stack, native navigation, state recovery. */
@RunWith(RobolectricTestRunner::class)
class MachineLifecycleTest {

    @Test
    fun stopClosesTheAppAndTellsEveryListener() {
        val machine = configured()
        val player = run(machine, slug = "savings")
        // The throwing listener is added before the recording one, so the assertion shows one
        // failing listener does not keep later ones from being called.
        machine.addOnStopListener { throw IllegalStateException("a failing listener") }
        val stopped = stops(machine)

        // stop finishes the loader activity and calls each stop listener with the instance id.
        runBlocking { machine.stop() }

        assertTrue(player.activity.isFinishing)
        assertEquals(listOf(machine.instanceId()), stopped)
        // the machine is free to run again
        assertTrue(shadowOf(run(machine, slug = "wallet").webView).lastLoadedUrl.startsWith("https://wallet.localhost/"))
    }

    @Test
    fun replicasRunBesideTheMainMachineAndLeaveTheStackWhenStopped() {
        val main = configured()
        // The forced language shows up in the replica's URL as hl=de-DE, so a replica takes it
        // over from main, as it does the environment key.
        main.forceLanguage("de-DE")
        run(main, slug = "savings")
        val replica = runBlocking { main.createReplica() }
        assertNotEquals(main.instanceId(), replica.instanceId())
        // The loaded URL carries the slug as host, api_level=25, the language and the environment
        // key.
        assertEquals("https://shop.localhost/index.html?api_level=25&hl=de-DE&envKey=env-demo",
            shadowOf(run(replica, slug = "shop").webView).lastLoadedUrl)

        val stack = RalrirelMachineStack(main)
        // createReplicaInstance pushes the new replica, so it is both the top and found by its id.
        val top = runBlocking { stack.createReplicaInstance() }
        assertSame(top, stack.peek())
        assertSame(top, stack.get(top.instanceId()))
        run(top, slug = "wallet")
        // Stopping the top replica pops it, which leaves main on top.
        runBlocking { top.stop() }
        assertSame(main, stack.peek())
        assertNull(stack.get(top.instanceId()))
        // a replica kept under another id leaves the stack when it stops
        val other = runBlocking { stack.createReplicaFrom(main, "other-id") }
        run(other, slug = "wallet")
        runBlocking { other.stop() }
        assertNull(stack.get("other-id"))
        assertSame(main, stack.peek())
        // the bottom machine is never popped
        assertSame(main, stack.pop())
        assertSame(main, stack.peek())
    }

    @Test
    fun nativeNavigationOpenRunsTheAppInAReplica() {
        val main = configured()
        val stack = RalrirelMachineStack(main)
        // Registers the nativeNavigation namespace on main, opening apps into this stack.
        runBlocking { main.bridge.exposeNativeNavigationApi(stack) }
        val player = run(main, slug = "savings")

        // open resolves with null, pushes a replica and starts a loader activity whose input extra
        // names that replica's id.
        assertEquals("resolve null", player.answer("dynamicMethod", open("wallet")))
        val replica = stack.peek()
        assertNotEquals(main.instanceId(), replica.instanceId())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RalrirelAppLoaderActivity::class.java.name, intent.component?.className)
        val url = shadowOf(MiniAppHost.open(intent).webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://wallet.localhost/"))
        assertTrue(intent.getStringExtra("paramJsonRalrirelAppLoaderInput")!!.contains(replica.instanceId()))

        // an app that can't be found is refused and leaves no replica behind
        assertEquals("reject \"invalid.mini-app.url\"", player.answer("dynamicMethod", open("unknown")))
        assertSame(replica, stack.peek())
    }

    @Test
    fun instanceManagerRecoversALoaderScreenOfAnUnknownMachine() {
        val main = configured()
        val stack = RalrirelMachineStack(main)
        RalrirelMachineInstanceManager.start(main, stack)
        // A second start with arguments throws IllegalStateException, and start() without
        // arguments returns the running manager with main as mainMachine.
        assertTrue(runCatching { RalrirelMachineInstanceManager.start(main, stack) }.exceptionOrNull() is IllegalStateException)
        assertSame(main, RalrirelMachineInstanceManager.start().mainMachine)

        // a loader screen whose machine is gone (as after the process died) is restored
        lateinit var gone: RalrirelMachine
        // Runs a replica, saves its loader activity's state and stops the replica so it leaves the
        // stack, then recreates the activity from the same intent and that state.
        fun recovered(): MiniAppHost.Player {
            gone = runBlocking { main.createReplica() }
            val player = run(gone, slug = "savings")
            val saved = Bundle().also { player.controller.saveInstanceState(it) }
            runBlocking { gone.stop() }
            return MiniAppHost.open(player.activity.intent, saved)
        }
        val restored = recovered()

        // The restore put a new machine on the stack under the old instance id, and the page loads
        // savings again.
        val replica = stack.get(gone.instanceId())!!
        assertNotEquals(gone, replica)
        assertEquals(gone.instanceId(), replica.instanceId())
        assertTrue(shadowOf(restored.webView).lastLoadedUrl.startsWith("https://savings.localhost/index.html"))
        // The restored page answers getConfigs with savings as the slug in miniAppData.
        val answer = restored.answer("getConfigs")
        assertTrue(answer, answer.startsWith("resolve {\"miniAppData\":{\"slug\":\"savings\"}"))

        // the recovered machine's app stack starts empty, and an app opened over it still opens
        assertEquals("resolve {}", restored.answer("openRalrirelApp", """{"slug": "wallet", "restorationContext": {"tab": 1}}"""))
        assertEquals("resolve {}", recovered().answer("openRalrirelApp", """{"slug": "wallet", "replace": true}"""))
    }

    /**
     * Builds the dynamicMethod args that call nativeNavigation.open for the given slug.
     */
    private fun open(slug: String) = """{"namespace": "nativeNavigation", "methodName": "open", "args": {"slug": "$slug"}}"""
}
