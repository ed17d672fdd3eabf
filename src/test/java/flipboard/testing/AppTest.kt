package flipboard.testing

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.stub.ApiServer
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: each test gets its own API server stand-in (fresh seed state), and the
 * app, created anew for each test, is pointed at it through the base-URL setting. The app is created
 * before a test's own set-up runs, so each test starts the server of the next one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    private val applyPosted = AtomicBoolean()
    private lateinit var snapshotWrites: ObserverHandle

    /**
     * Compose applies state written outside a composition on its process-wide UI dispatcher. When a test
     * ends while that dispatcher has work posted, Robolectric clears the main looper under it and it never
     * posts again, so later writes stay unapplied and Compose's idle wait never ends. Each test applies
     * them on its own looper.
     */
    @Before
    fun applySnapshotWrites() {
        val handler = Handler(Looper.getMainLooper())
        snapshotWrites = Snapshot.registerGlobalWriteObserver {
            if (applyPosted.compareAndSet(false, true)) handler.post { applyPosted.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    /** Lets the main thread run (frames included) until [done] holds; fails after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets the main thread run for [ms] of real time, for work that ends on other threads. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Starts the app anew against a server stand-in whose seed names no default user: the app starts
     * signed out, as a guest.
     */
    fun startSignedOut() = startWithSeed { remove("defaultUser") }

    /** Starts the app anew against a server stand-in seeded with the seed file as [edit] changes it. */
    fun startWithSeed(edit: JsonObject.() -> Unit) {
        val seed = JsonParser.parseString(File(ApiServer.SEED).readText()).asJsonObject.apply(edit)
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        server.stop()
        server = ApiServer.start(0, file.path)
        System.setProperty("flipboard.api.baseUrl", server.baseUrl)
        RuntimeEnvironment.getApplication().onCreate()
    }

    @After
    fun startNextServer() {
        snapshotWrites.dispose()
        server.stop()
        startServer()
    }

    companion object {
        lateinit var server: ApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = ApiServer.start()
            System.setProperty("flipboard.api.baseUrl", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()

        /** A view and all its descendants. */
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /** The texts shown in a view tree, in drawing order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotEmpty() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
