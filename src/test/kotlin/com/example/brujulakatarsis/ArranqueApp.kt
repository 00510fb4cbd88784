package com.example.brujulakatarsis

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the host does (outside the test pattern: `mvn test -Dtest=ArranqueApp`) and writes
 * the main screen to target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueApp {
    @Test
    fun arrancar() {
        // setup() takes the activity to resumed and lays out the decor view.
        val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // createBitmap throws on a zero width or height, so the view must be laid out first.
        val imagen = Bitmap.createBitmap(pantalla.width, pantalla.height, Bitmap.Config.ARGB_8888)
        pantalla.draw(Canvas(imagen))
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
