/*
 * Drives the main screen's history panel and flash button under Robolectric on a 360x640dp xhdpi
 * screen. The history test writes two rows into a Room database named scan_history_db and closes
 * it, then launches MainActivity and expects the history panel to show them. It then checks that
 * the rows are ordered newest first, that tapping a row starts DetailActivity with that scan's
 * extras, that single and full deletes remove rows, and that Close returns to the scan guide. The
 * flash test taps Flash and reads one rendered pixel from the button.
 */
package com.jallevel.scanning

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun historyListsOpensAndDeletesSavedScans() {
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "scan_history_db").build()
        runBlocking {
            // Timestamps 1_000 and 2_000 make "newer scan" the later row, which the ordering check
            // at 114 relies on.
            db.scanDao().insert(ScanHistory(content = "older scan", format = 256, timestamp = 1_000))
            db.scanDao().insert(ScanHistory(content = "newer scan", format = 32, timestamp = 2_000))
        }
        // Closing before launch releases this handle so the activity does not share it.
        db.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("History").performClick()
            // boundsInRoot is in pixels from the top of the root, so a smaller top means the row
            // sits higher on screen.
            val newer = compose.onNodeWithText("newer scan").fetchSemanticsNode().boundsInRoot
            val older = compose.onNodeWithText("older scan").fetchSemanticsNode().boundsInRoot
            assertTrue(newer.top < older.top)

            compose.onNodeWithText("older scan").performClick()
            // Robolectric records started intents instead of running them, so the test reads back
            // the intent that the row click produced.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(DetailActivity::class.java.name, started.component!!.className)
            assertEquals("older scan", started.getStringExtra("SCAN_CONTENT"))
            // The 0 default would make this fail if the SCAN_FORMAT extra were missing.
            assertEquals(256, started.getIntExtra("SCAN_FORMAT", 0))

            // Index 0 is the first Delete node in tree order; the check at 124 shows it belonged
            // to the newer row, listed first.
            compose.onAllNodesWithContentDescription("Delete")[0].performClick()
            waitUntilGone("newer scan")
            compose.onNodeWithText("older scan").assertExists()
            compose.onNodeWithContentDescription("Delete all").performClick()
            waitUntilGone("older scan")
            compose.onNodeWithContentDescription("Close").performClick()
            compose.onNodeWithText(app.getString(R.string.scan_guide)).assertExists()
        }
    }

    // The database deletes on its own threads.
    private fun waitUntilGone(text: String) =
        compose.waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun flashButtonTurnsYellow() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val flash = compose.onNodeWithContentDescription("Flash")
            flash.performClick()
            compose.waitForIdle()
            val bounds = flash.fetchSemanticsNode().boundsInRoot
            // getPixel returns a packed ARGB Int, so the expected opaque color is written as a hex
            // literal turned into a negative Int with toInt().
            scenario.onActivity { activity ->
                // Between the icon and the button's edge
                assertEquals(0xFFFFD600.toInt(), screen(activity).getPixel(bounds.center.x.toInt(), (bounds.top + 6).toInt()))
            }
        }
    }
}
