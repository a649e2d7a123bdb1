/*
 * The three system properties are set before the activity is built, so the app already sees
 * StubServer's addresses during setup. Everything afterwards runs on Robolectric's paused main
 * looper, which moves forward only when it is idled here.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.example.data.local.TerminkoDatabase
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * Starts the app in its host, Robolectric, against the stand-in server (stubs/): shows MainActivity,
 * runs the main looper until the first check has ended, prints the screen's texts and saves
 * target/screen.png. With -Dterminko.run.backend=true the check reads the stand-in's backend cache,
 * else it scrapes the stand-in's e-Uprava page. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1800dp")
class RunTerminko {
    @Test
    fun run() {
        val stub = StubServer().start()
        System.setProperty("terminko.euprava.url", stub.euPravaUrl)
        // An empty backend address is the same value AppRule sets for runs that should scrape.
        System.setProperty("terminko.backend.url", if (System.getProperty("terminko.run.backend") == "true") stub.url else "")
        System.setProperty("terminko.telegram.url", stub.url)
        println("Stand-in server: ${stub.url}")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dao = TerminkoDatabase.getDatabase(activity).terminkoDao()
        val looper = shadowOf(Looper.getMainLooper())
        // lastCheckTime stays 0, or the row is missing, until a check finishes. The loop therefore
        // idles the looper 50 ms at a time until the value is non-zero, with no upper bound on the
        // wait.
        while (runBlocking(Dispatchers.IO) { dao.getSettingsDirect() }?.lastCheckTime ?: 0L == 0L) {
            looper.idleFor(Duration.ofMillis(50))
        }
        // The extra 500 ms lets the UI collect the new row and recompose before the texts are
        // read.
        looper.idleFor(Duration.ofMillis(500))

        val root = activity.window.decorView
        println("--- Screen texts ---")
        // Prints both plain Text and editable field contents from unmerged nodes, so each
        // composable's own strings appear separately.
        composeRoots(root).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) }
            .forEach(::println)

        // Draws the decor view at its laid-out size. The tall h1800dp qualifier on the class lets
        // more of the column fit into the image.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        stub.close()
    }

    /**
     * Walks the view tree depth-first and returns each compose root found. The children of a
     * compose root are not searched.
     */
    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
