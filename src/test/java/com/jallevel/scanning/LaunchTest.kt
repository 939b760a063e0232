/*
 * Launches MainActivity under Robolectric on a fixed 360x640dp xhdpi screen and checks what the
 * first screen shows and what happens when an update is available. The launch test goes through
 * the package's launcher intent, asserts the guide text, three buttons, a log entry tagged AdMob
 * and the keep-screen-on window flag, then uses screen() to save the rendered window to
 * target/start.png. The update test puts a FakeAppUpdateManager into the activity's private
 * appUpdateManager field by reflection. It does so after create() and before start() and resume(),
 * then expects the immediate update flow to be showing.
 */
package com.jallevel.scanning

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** What the activity's window shows (with Robolectric's native graphics). */
internal fun screen(activity: Activity): Bitmap {
    // Width and height are in pixels, so at xhdpi a 360x640dp window gives a 720x1280 bitmap;
    // createBitmap throws if the view has not been laid out and either size is zero.
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/**
 * Starts the app as a phone's launcher does, through the manifest's launcher intent; also the
 * README's start command, which leaves a picture of the screen in target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchTest {
    /**
     * The empty rule starts no activity itself; each test launches one and the rule finds its
     * Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentStartsTheScanner() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The !! fails the test outright if the manifest declares no launcher activity for this
        // package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.onNodeWithText(context.getString(R.string.scan_guide)).assertExists()
            compose.onNodeWithContentDescription("Gallery").assertExists()
            compose.onNodeWithContentDescription("Flash").assertExists()
            compose.onNodeWithContentDescription("History").assertExists()
            // ShadowLog holds the messages written through android.util.Log during this test.
            assertTrue(ShadowLog.getLogsForTag("AdMob").any { it.msg == "SDK Initialization Complete" })
            scenario.onActivity { activity ->
                assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
                // The path is relative to the working directory, and PNG is lossless, so the
                // quality argument of 100 does not change the output.
                File("target/start.png").outputStream().use { screen(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    @Test
    fun availableUpdateStartsTheImmediateFlow() {
        // The fake reports that version code 2 is available.
        val updates = FakeAppUpdateManager(ApplicationProvider.getApplicationContext()).apply { setUpdateAvailable(2) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // getDeclaredField throws NoSuchFieldException if MainActivity has no field with this
        // exact name.
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(controller.get(), updates)
        controller.start().resume()
        // Lets pending UI work finish before the fake's flow state is read.
        compose.waitForIdle()
        assertTrue(updates.isImmediateFlowVisible)
    }
}
