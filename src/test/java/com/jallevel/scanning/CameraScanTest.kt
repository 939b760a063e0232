package com.jallevel.scanning

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.SystemClock
import android.os.Vibrator
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The app's own camera path on a fake back camera made with Robolectric's shadows. The camera gives
 * no frames here, so the tests hand frames to the analyzer the app bound.
 */
@RunWith(AndroidJUnit4::class)
class CameraScanTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun addBackCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
            // Internal formats: 0x22 private, 0x23 YUV, 0x21 JPEG
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .apply { for (format in listOf(0x22, 0x23, 0x21)) for (size in listOf(Size(640, 480), Size(320, 240))) addOutputSize(format, size) }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    private fun boundCamera(): LifecycleCamera {
        var repository: Any = ProcessCameraProvider.getInstance(app).get()
        for (name in listOf("lifecycleCameraProvider", "lifecycleCameraRepository")) {
            repository = repository.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(repository)!!
        }
        val cameras = repository.javaClass.getDeclaredMethod("getLifecycleCameras")
            .apply { isAccessible = true }.invoke(repository) as Collection<*>
        return cameras.filterIsInstance<LifecycleCamera>().single { it.useCases.isNotEmpty() }
    }

    private fun analyze(vararg matrices: BitMatrix) {
        val analysis = boundCamera().useCases.filterIsInstance<ImageAnalysis>().single()
        val analyzer = ImageAnalysis::class.java.getDeclaredField("mSubscribedAnalyzer")
            .apply { isAccessible = true }.get(analysis) as ImageAnalysis.Analyzer
        for (matrix in matrices) analyzer.analyze(frame(matrix))
        compose.waitForIdle()
    }

    /** A camera frame whose luminance plane shows [matrix] in black on white. */
    private fun frame(matrix: BitMatrix) = @ExperimentalGetImage object : ImageProxy {
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = matrix.width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(
                ByteArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) 0 else -1 }
            )
        }
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, width, height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = matrix.width
        override fun getHeight() = matrix.height
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun getImageInfo() = TODO()
        override fun getImage() = null
    }

    private fun code(text: String, format: BarcodeFormat) = MultiFormatWriter().encode(text, format, 400, 200)

    private fun assertDetailOpened(content: String, format: Int) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals(content, started.getStringExtra("SCAN_CONTENT"))
        assertEquals(format, started.getIntExtra("SCAN_FORMAT", 0))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    private fun assertSavedInHistory(vararg contents: String) {
        compose.onNodeWithContentDescription("History").performClick()
        compose.waitUntil { contents.all { compose.onAllNodes(androidx.compose.ui.test.hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun cameraFramesAreDecodedSavedAndOpened() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            analyze(BitMatrix(200, 200))
            assertNull(shadowOf(app).nextStartedActivity)

            // Only the first report while scanning counts.
            val qrCode = code("https://example.com/scan", BarcodeFormat.QR_CODE)
            analyze(qrCode, qrCode)
            assertDetailOpened("https://example.com/scan", 256)
            assertNull(shadowOf(app).nextStartedActivity)

            // Coming back to the screen starts scanning again.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            analyze(code("4006381333931", BarcodeFormat.EAN_13))
            assertDetailOpened("4006381333931", 32)
            assertSavedInHistory("https://example.com/scan", "4006381333931")
        }
    }

    @Test
    fun flashTurnsTheTorchOnAndPinchZooms() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Flash").performClick()
            compose.waitForIdle()
            assertEquals(TorchState.ON, boundCamera().cameraInfo.torchState.value)

            scenario.onActivity { activity ->
                val preview = findPreview(activity.window.decorView)!!
                val time = SystemClock.uptimeMillis()
                // Two fingers 400 px apart, then 600 (the pinch starts), then 1200: twice as far.
                val spans = listOf(440f to 840f, 340f to 940f, 40f to 1240f)
                fun event(action: Int, span: Pair<Float, Float>, pointers: Int) = MotionEvent.obtain(
                    time, time, action, pointers,
                    Array(pointers) { MotionEvent.PointerProperties().apply { id = it } },
                    Array(pointers) { index ->
                        MotionEvent.PointerCoords().apply { x = 360f; y = if (index == 0) span.first else span.second }
                    },
                    0, 0, 1f, 1f, 0, 0, 0, 0
                )
                preview.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, spans[0], 1))
                preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0], 2))
                for (span in spans) preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, span, 2))
            }
            compose.onNodeWithText("2.0x").assertExists()
        }
    }

    private fun findPreview(view: View): PreviewView? = view as? PreviewView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPreview(group.getChildAt(it)) } }

    @Test
    fun galleryPictureIsDecodedSavedAndOpened() {
        val picture = File(app.cacheDir, "picked.png")
        picture.outputStream().use { generateBarcodeImage("picked from the gallery", 256)!!.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Gallery").performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals("image/*", request.intent.type)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            compose.waitForIdle()
            assertDetailOpened("picked from the gallery", 256)
            assertSavedInHistory("picked from the gallery")
        }
    }
}
