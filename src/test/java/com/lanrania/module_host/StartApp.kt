/*
 * Launches the app's launcher activity under Robolectric at xhdpi with native graphics, so views
 * really draw, and then reports the home screen as text and as a PNG. The single test asserts
 * nothing: it prints what it finds and fails only where a !! meets a missing intent, component or
 * view. Device hardware is added first, then the activity is built and resumed, the main looper is
 * idled, and only then are views read and drawn.
 */
package com.lanrania.module_host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrania.module_custom.R
import com.lanrania.testing.Device
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric is the host. It gives the device's parts (a back camera with a flash,
 * an accelerometer, a media player that accepts the assets), launches the launcher activity that
 * the manifest names, prints what the home screen shows and saves a screenshot of it to
 * target/start/home.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The camera, sensor and media player are set up before the activity is built, so they
        // already exist when it is created and resumed.
        Device.addFlashCamera(app)
        Device.addAccelerometer(app)
        Device.acceptMedia()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start and resume and makes the window visible; use closes the
        // controller when the block ends.
        Robolectric.buildActivity(launcher, launch).setup().use { controller ->
            Device.idle(500)
            val root = controller.get().window.decorView
            val grid = root.findViewById<RecyclerView>(R.id.rvContent)!!
            // Only the children laid out on screen are read, so there may be fewer titles than the
            // item count printed below.
            val titles = (0 until grid.childCount).map {
                grid.getChildAt(it).findViewById<TextView>(R.id.tvName)!!.text
            }
            println("== home screen ==")
            println("sounds (${grid.adapter!!.itemCount}): ${titles.joinToString("  ")}")
            val views = mapOf(
                "top image" to R.id.ivTop, "口袋模式 tile" to R.id.ivEasyMode,
                "拍手口哨 tile" to R.id.ivWhistleMode, "sound grid" to R.id.rvContent,
                "switch" to R.id.ivSwitch, "VIP button" to R.id.ivGoVip,
                "video-free button" to R.id.ivVideoAdFree
            )
            views.forEach { (name, id) ->
                val view = root.findViewById<View>(id)!!
                println("$name: ${if (view.isShown) "visible" else "hidden"}")
            }
            // The selected mode is inferred from the resource that the tile's drawable was created
            // from.
            val easySelected = shadowOf(root.findViewById<ImageView>(R.id.ivEasyMode)!!.drawable)
                .createdFromResId == R.mipmap.image_blue_tile
            println("selected mode tile: ${if (easySelected) "口袋模式" else "拍手口哨"}")

            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/start/home.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
    }
}
