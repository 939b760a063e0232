/*
 * Shows a camera ZoomState's current zoom ratio as a small white text label.
 */
package com.jallevel.scanning

import androidx.camera.core.ZoomState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ZoomRatioLabel(zoomState: ZoomState) {
    // The ratio is rounded to one decimal place in the default locale, so 1.96 shows as "2.0x".
    Text(
        text = "%.1fx".format(zoomState.zoomRatio),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
    )
}
