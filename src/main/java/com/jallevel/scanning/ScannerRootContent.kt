/*
 * Draws the scanner screen as layers inside one full-size box: a camera preview and overlay while
 * scanning, then top-end buttons for gallery, flash and history, a centered guide text and a zoom
 * badge. The caller passes in all state as MutableState objects, so taps here change values the
 * caller also reads, and changes to them recompose this content. A decoded code travels from
 * QRScannerView into onScanResult, which turns scanning off, calls triggerVibration and passes the
 * text and format to both callbacks in order.
 */
package com.jallevel.scanning

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.ZoomState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; each field comes from the caller, and the MutableState fields are
 * shared with it.
 */
class ScannerRootContent(
    private val context: Context,
    private val onScanSuccess: (String, Int) -> Unit,
    private val moveToDetail: (String, Int) -> Unit,
    private val isScanning: MutableState<Boolean>,
    private val currentZoomState: MutableState<ZoomState?>,
    private val isFlashOn: MutableState<Boolean>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showHistory: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a composable, as content(padding), and
     * the given padding insets the whole box.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The preview and overlay exist only while isScanning is true, so they leave the
            // composition once a result clears it; the box draws children in order, so the later
            // buttons, guide and badge sit above them.
            if (isScanning.value) {
                // Each reported zoom state is stored so the badge below can read it, and the
                // shared flash flag is passed straight into the view.
                QRScannerView(
                    onQrCodeScanned = ::onScanResult,
                    onZoomStateChanged = { currentZoomState.value = it },
                    isFlashOn = isFlashOn.value
                )
                ScannerOverlay()
            }

            // --- UI Components ---
            TopEndActions()
            CenterGuide()
            currentZoomState.value?.let { state ->
                if (state.zoomRatio > 1.1f) { // Shown only past a set magnification
                    // Centered and pushed down by 320dp of top padding, which mirrors the guide
                    // text pushed up by 320dp of bottom padding.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(top = 320.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color.Black.copy(alpha = 0.5f)
                    ) {
                        ZoomRatioLabel(state)
                    }
                }
            }
        }
    }

    /**
     * The BoxScope receiver supplies align, which pins the row to the top-end corner.
     */
    @Composable
    private fun BoxScope.TopEndActions() {
        // Three 52dp round buttons, 12dp apart and with no elevation; the gallery button asks the
        // launcher for any image type, and the caller's launcher callback receives the resulting
        // Uri.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 20.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // --- 1. Gallery icon (GalleryIcon) ---
            FloatingActionButton(
                onClick = { galleryLauncher.launch("image/*") },
                modifier = Modifier.size(52.dp),
                shape = CircleShape, // Fully round FAB
                containerColor = Color.Black.copy(alpha = 0.5f), // Transparent black
                contentColor = Color.White, // White icon
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp)
            ) {
                GalleryIcon()
            }

            // --- 2. Flash icon (FlashToggleIcon) ---
            FloatingActionButton(
                onClick = { isFlashOn.value = !isFlashOn.value },
                modifier = Modifier.size(52.dp),
                shape = CircleShape, // Fully round FAB
                containerColor = if (isFlashOn.value) Color(0xFFFFD600) else Color.Black.copy(alpha = 0.5f),
                contentColor = if (isFlashOn.value) Color.Black else Color.White,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp)
            ) {
                // The flash button flips the shared isFlashOn, which also reaches QRScannerView
                // and turns this button yellow with black content while it is on.
                FlashToggleIcon(isFlashOn).Content()
            }

            // --- 3. History icon (HistoryIcon) ---
            FloatingActionButton(
                onClick = { showHistory.value = true },
                modifier = Modifier.size(52.dp),
                shape = CircleShape, // Fully round FAB
                containerColor = Color.Black.copy(alpha = 0.5f), // Transparent black
                contentColor = Color.White,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp)
            ) {
                // The history button only sets showHistory to true; nothing in this class sets it
                // back to false.
                HistoryIcon() 
            }
        }
    }


    @Composable
    private fun BoxScope.CenterGuide() {
        // The background is applied between the two paddings, so the outer bottom padding shifts
        // the pill up from center, while the inner padding becomes space inside the rounded
        // background.
        Text(
            text = stringResource(R.string.scan_guide),
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = 320.dp)
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 8.dp),
            color = Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // -----------------------------------------------------
    // Helper Logic (Vibration & Scan Result Handler)
    // -----------------------------------------------------

    private fun onScanResult(result: String, format: Int) {
        // Results that arrive while isScanning is already false are dropped, so one scan session
        // gives one vibration and one pair of callbacks.
        if (isScanning.value) {
            // Cleared before the other steps, which also removes the preview from the composition
            // at the next recomposition.
            isScanning.value = false
            context.triggerVibration()
            // Both callbacks receive the same text and format, and onScanSuccess always runs
            // before moveToDetail.
            onScanSuccess(result, format)
            moveToDetail(result, format)
        }
    }
}
