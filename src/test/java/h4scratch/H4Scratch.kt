package h4scratch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.stub.ApiServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class H4Scratch {
    @Test
    fun launch() {
        val server = ApiServer.start()
        System.setProperty("flipboard.api.baseUrl", server.baseUrl)
        val controller = Robolectric.buildActivity(SectionActivity::class.java).setup()
        val activity = controller.get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val root = activity.window.decorView
        println(dump(root, ""))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/h4_screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pager = root.findViewById<flipboard.flip.FlipView>(flipboard.app.R.id.section_page_pager)
        println("pages=${pager.adapter?.count} current=${pager.currentPageIndex}")
        pager.flipToPage(1, false)
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("after flip current=${pager.currentPageIndex}")
        println(dump(root, ""))
        server.stop()
    }

    private fun dump(v: View, indent: String): String {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val vis = if (v.visibility != View.VISIBLE) " (hidden)" else ""
        val line = "$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text [${v.left},${v.top} ${v.width}x${v.height}]$vis"
        val kids = (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { dump(g.getChildAt(it), "$indent  ") } } ?: emptyList()
        return (listOf(line) + kids).joinToString("\n")
    }
}
