package flipboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.testing.AppTest
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: "starts the app" for a person. Run it by name (Surefire's default includes skip it):
 *   mvn -q test -Dtest=LaunchApp
 * Starts the API server stand-in, boots the launcher (SectionActivity) in Robolectric, prints the
 * screen's view tree with its texts, and writes target/screen.png where the native graphics runtime
 * loads (x86_64: the pom's launch-native profile turns it on).
 */
class LaunchApp : AppTest() {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The feed comes from the server on a background thread, then the images after the texts.
        waitFor("the first page", 15_000) { texts(root).size >= 8 }
        settle(3_000)
        println(dump(root, ""))
        if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${root.width}x${root.height}: ${out.absolutePath}")
        }
    }

    private fun dump(v: View, indent: String): String {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val shown = if (v.visibility == View.VISIBLE) "" else " (hidden)"
        val line = "$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text [${v.left},${v.top} ${v.width}x${v.height}]$shown"
        val kids = (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { dump(g.getChildAt(it), "$indent  ") } } ?: emptyList()
        return (listOf(line) + kids).joinToString("\n")
    }
}
