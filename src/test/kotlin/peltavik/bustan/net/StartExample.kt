/*
 * The one test starts StandInServer before building the activity and stops it as its last step. In
 * between it draws the visible decor view into a bitmap, writes it as a PNG, then prints the view
 * tree's texts depth first.
 */
package peltavik.bustan.net

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File

/**
 * The start command of README (not part of the default test run): starts the stand-in servers,
 * launches PeltaVikActivity under Robolectric, saves target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(PeltaVikActivity::class.java).setup().visible().get()
        // Idling the main looper runs work posted during start-up before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // A screen.png system property, when given, overrides the output path.
        val out = File(System.getProperty("screen.png") ?: "target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $out")
        printTexts(root)
        StandInServer.stop()
    }

    private fun printTexts(v: View) {
        // A view that is not VISIBLE hides its whole subtree, so returning here also skips its
        // children.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
