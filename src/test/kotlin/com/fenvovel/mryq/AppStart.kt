package com.fenvovel.mryq

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.stubserver.StubServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start (not part of `mvn test`: run with `-Dtest=AppStart`): the stand-in server, then
 * SilverHairApplication and MainActivity from the manifest under Robolectric, pointed at that server.
 * After a few seconds the screen is written to target/start-screen.png and the texts shown to
 * target/start-screen.txt and stdout. `-Dstart.link=URI` starts the activity with that URI as a VIEW
 * intent (a share link such as wenban://?share_slug=...).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.start()
        System.setProperty("mryq.origin", server.origin)
        NetworkManager.invalidateRetrofit()
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext<Application>(), MainActivity::class.java)
            System.getProperty("start.link")?.takeIf { it.isNotBlank() }?.let {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
            }
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                repeat(30) {
                    compose.mainClock.advanceTimeBy(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(100)
                }
                scenario.onActivity { writePng(it.window.decorView, File("target/start-screen.png")) }
                val texts = textsShown()
                File("target/start-screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
                println("Texts shown:")
                texts.forEach { println("  $it") }
            }
        } finally {
            server.shutdown()
            System.clearProperty("mryq.origin")
        }
    }

    /** Every text and field text in the semantics trees of all windows, in tree order. */
    private fun textsShown(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotBlank() }

    /** Draws the activity window and the windows above it (dialogs, dimmed behind) into one PNG. */
    private fun writePng(decor: View, file: File) {
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val views = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        for (view in views.filter { it.isShown && it.width > 0 }) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (view !== decor && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawARGB((params.dimAmount * 255).toInt(), 0, 0, 0)
            }
            val x = if (view === decor) 0f else (bitmap.width - view.width) / 2f
            val y = if (view === decor) 0f else (bitmap.height - view.height) / 2f
            canvas.save()
            canvas.translate(x, y)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
    }
}
