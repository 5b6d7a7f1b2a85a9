package com.selnevik.historytimeline

import android.graphics.Bitmap
import android.graphics.Canvas
import app.sync.StandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server on a loopback port with the app's server setting pointed at it,
 * then Main launched as the launcher starts it on a fresh install, and a picture of its window in
 * target/screenshots/main.png. Run: mvn -B test -Dtest=MainStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
class MainStart {

    @get:Rule
    val standIn = StandIn()

    @Test
    fun start() {
        val main = startMain(standIn)
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/main.png").absoluteFile
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main's window: $out")
        assertTrue(main.timeline!!.navigator!!.viewArea!!.items.isNotEmpty())
    }
}
