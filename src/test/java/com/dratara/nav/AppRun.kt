package com.dratara.nav

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/**
 * Not a test: starts the app under Robolectric as the host would (GpsApp, then MainActivity), its
 * endpoints on the stand-in servers, and writes what it shows to target/app.png. The README's start
 * command runs it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        StubServers().use { servers ->
            servers.pointAppAt(ApplicationProvider.getApplicationContext())
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // createBitmap throws unless the decor view has been laid out to a non-zero
                    // size.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // The path is relative to the working directory; PNG is lossless, so the
                    // quality argument has no effect.
                    File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
