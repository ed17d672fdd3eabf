package flipboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.stub.ApiServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: "starts the app" for a person. Run it by name (Surefire's default includes skip it):
 *   mvn -q test -Dtest=LaunchApp
 * Starts the API server stand-in, boots the launcher (SectionActivity) in Robolectric, prints the
 * screen's view tree with its texts, and writes target/screen.png where the native graphics runtime
 * loads (x86_64: the pom's launch-native profile turns it on).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The feed comes from the server on a background thread: let the main thread run until it is shown.
        val deadline = System.currentTimeMillis() + 15_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        } while (texts(root) < 8 && System.currentTimeMillis() < deadline)
        // then the images, which load after the texts
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println(dump(root, ""))
        if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${root.width}x${root.height}: ${out.absolutePath}")
        }
    }

    private fun texts(v: View): Int = when (v) {
        is TextView -> if (v.text.isNullOrEmpty()) 0 else 1
        is ViewGroup -> (0 until v.childCount).sumOf { texts(v.getChildAt(it)) }
        else -> 0
    }

    private fun dump(v: View, indent: String): String {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val shown = if (v.visibility == View.VISIBLE) "" else " (hidden)"
        val line = "$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text [${v.left},${v.top} ${v.width}x${v.height}]$shown"
        val kids = (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { dump(g.getChildAt(it), "$indent  ") } } ?: emptyList()
        return (listOf(line) + kids).joinToString("\n")
    }

    companion object {
        private lateinit var server: ApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = ApiServer.start()
            System.setProperty("flipboard.api.baseUrl", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
