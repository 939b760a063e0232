package com.jallevel.scanning

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.Intents.Insert
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DetailActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Opens the result screen for [content], taps [button] and gives the intent it started. */
    private fun tap(content: String, button: String, format: Int = 256): Intent? {
        val intent = Intent(app, DetailActivity::class.java)
            .putExtra("SCAN_CONTENT", content)
            .putExtra("SCAN_FORMAT", format)
        ActivityScenario.launch<DetailActivity>(intent).use {
            compose.onNodeWithText(button).performScrollTo().performClick()
        }
        return shadowOf(app).nextStartedActivity
    }

    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text

    @Test
    fun wifiCopiesPasswordAndOpensSettings() {
        assertEquals(Settings.ACTION_WIFI_SETTINGS, tap("WIFI:S:Home;T:WPA;P:secret1;;", "Connect to Wi-Fi")?.action)
        assertEquals("secret1", clipboardText())
        assertEquals(app.getString(R.string.wifi_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun smartActionsStartTheirIntents() {
        assertEquals(Uri.parse("https://www.example.com"), tap("www.example.com", "Open Website")?.data)
        assertEquals(Uri.parse("https://EXAMPLE.COM/A1"), tap("HTTPS://EXAMPLE.COM/A1", "Open Website")?.data)

        val matMsg = tap("MATMSG:TO:ann@example.com;SUB:Hello;BODY:See you;;", "Send Email")!!
        assertEquals(Intent.ACTION_SENDTO, matMsg.action)
        assertArrayEquals(arrayOf("ann@example.com"), matMsg.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Hello", matMsg.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("See you", matMsg.getStringExtra(Intent.EXTRA_TEXT))
        val mailto = tap("mailto:bob@example.com?subject=Hi%20Bob&body=Lunch", "Send Email")!!
        assertArrayEquals(arrayOf("bob@example.com"), mailto.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Hi Bob", mailto.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Lunch", mailto.getStringExtra(Intent.EXTRA_TEXT))

        val vCard = tap("BEGIN:VCARD\nN:Doe;John;;;\nTEL;TYPE=CELL:+1 555 0100\nEMAIL:john@example.com\nEND:VCARD", "Add to Contacts")!!
        assertEquals(Intent.ACTION_INSERT, vCard.action)
        assertEquals("Doe John", vCard.getStringExtra(Insert.NAME))
        assertEquals("+1 555 0100", vCard.getStringExtra(Insert.PHONE))
        assertEquals("john@example.com", vCard.getStringExtra(Insert.EMAIL))
        val meCard = tap("MECARD:N:Kim Minji;TEL:01012345678;ADR:1 Main St,Seoul;;", "Add to Contacts")!!
        assertEquals("Kim Minji", meCard.getStringExtra(Insert.NAME))
        assertEquals("01012345678", meCard.getStringExtra(Insert.PHONE))
        assertEquals("1 Main St Seoul", meCard.getStringExtra(Insert.POSTAL))

        val call = tap("010-1234-5678", "Call")!!
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals(Uri.parse("tel:010-1234-5678"), call.data)
    }

    @Test
    fun productBarcodeShowsShopSearches() {
        assertEquals(Uri.parse("https://www.amazon.com/s?k=4006381333931"), tap("4006381333931", "Search on Amazon", 32)?.data)
        compose.onNodeWithText("Search on Naver Shopping").assertDoesNotExist()
        Locale.setDefault(Locale.KOREA)
        try {
            assertEquals("search.shopping.naver.com", tap("4006381333931", "Search on Naver Shopping", 32)!!.data!!.host)
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun copyTextAndShareText() {
        tap("hello world", "Copy Text")
        assertEquals("hello world", clipboardText())
        assertEquals(app.getString(R.string.msg_copied), ShadowToast.getTextOfLatestToast())
        val chooser = tap("hello world", "Share Text")!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("hello world", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveImageLeavesADecodablePictureInTheGallery() {
        tap("https://example.com/qr", "Save Image")
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast())
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToLast())
            val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(it.getColumnIndexOrThrow("_id")).toString())
            assertEquals("https://example.com/qr" to 256, decodeBarcodeImage(app, uri))
        }
    }

    @Test
    fun shareImageOffersAReadablePicture() {
        val chooser = tap("4006381333931", "Share Image", 32)!!
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", shared.type)
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("4006381333931" to 32, decodeBarcodeImage(app, uri))
    }

    @Test
    fun leavingShowsTheLoadedAdThenFinishes() {
        val intent = Intent(app, DetailActivity::class.java).putExtra("SCAN_CONTENT", "text")
        for (leave in listOf({ Espresso.pressBack() }, { compose.onNodeWithContentDescription("Back").performClick() })) {
            ShadowLog.clear()
            ActivityScenario.launch<DetailActivity>(intent).use { scenario ->
                leave()
                assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isNotEmpty())
                scenario.onActivity { assertTrue(it.isFinishing) }
            }
        }
    }
}
