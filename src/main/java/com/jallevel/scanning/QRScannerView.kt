package com.jallevel.scanning

import android.util.Log
import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.PlanarYUVLuminanceSource
import java.util.concurrent.Executors

/**
 * Decodes each camera frame from its luminance (Y) plane and reports a code found in it.
 */
internal class BarcodeAnalyzer(private val onScanned: (String, Int) -> Unit) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        val result = image.use {
            val plane = it.planes[0]
            val data = ByteArray(plane.buffer.remaining()).also { bytes -> plane.buffer.get(bytes) }
            decodeBarcode(PlanarYUVLuminanceSource(data, plane.rowStride, it.height, 0, 0, it.width, it.height, false))
        }
        result?.let { (text, format) -> onScanned(text, format) }
    }
}

/**
 * Preview of the back camera with frame analysis, bound to the screen's lifecycle while composed.
 * A pinch zooms, and the torch follows [isFlashOn].
 */
@Composable
fun QRScannerView(
    onQrCodeScanned: (String, Int) -> Unit,
    onZoomStateChanged: (ZoomState) -> Unit,
    isFlashOn: Boolean
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val onScanned by rememberUpdatedState(onQrCodeScanned)
    val onZoom by rememberUpdatedState(onZoomStateChanged)
    var camera by remember { mutableStateOf<Camera?>(null) }
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    AndroidView(modifier = Modifier.fillMaxSize(), factory = { viewContext ->
        val previewView = PreviewView(viewContext)
        providerFuture.addListener({
            // The view may have left composition before CameraX was ready: bind nothing then.
            if (analysisExecutor.isShutdown) return@addListener
            val provider = providerFuture.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analysisExecutor, BarcodeAnalyzer { text, format -> onScanned(text, format) })
            try {
                provider.unbindAll()
                camera = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    .also { it.cameraInfo.zoomState.observe(lifecycleOwner) { state -> onZoom(state) } }
            } catch (e: Exception) {
                // No back camera can be had: the screen stays, without a preview.
                Log.e("QRScannerView", "Camera binding failed", e)
            }
        }, ContextCompat.getMainExecutor(viewContext))

        val scaleDetector = ScaleGestureDetector(viewContext, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val state = camera?.cameraInfo?.zoomState?.value ?: return false
                camera?.cameraControl?.setZoomRatio(
                    (state.zoomRatio * detector.scaleFactor).coerceIn(state.minZoomRatio, state.maxZoomRatio)
                )
                return true
            }
        })
        previewView.setOnTouchListener { _, event -> scaleDetector.onTouchEvent(event) }
        previewView
    })

    LaunchedEffect(camera, isFlashOn) {
        camera?.takeIf { it.cameraInfo.hasFlashUnit() }?.cameraControl?.enableTorch(isFlashOn)
    }
    DisposableEffect(Unit) {
        onDispose {
            camera?.cameraInfo?.zoomState?.removeObservers(lifecycleOwner)
            if (providerFuture.isDone) providerFuture.get().unbindAll()
            analysisExecutor.shutdown()
        }
    }
}
