/*
 * Draws a flash icon whose glyph follows a shared MutableState flag, and a change to that flag
 * redraws it because Content reads the value during composition.
 */
package com.jallevel.scanning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FlashToggleIcon(
    private val isFlashOnState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Icon(
            if (isFlashOnState.value) {
                Icons.Default.FlashOn
            } else {
                Icons.Default.FlashOff
            },
            contentDescription = "Flash"
        )
    }
}
