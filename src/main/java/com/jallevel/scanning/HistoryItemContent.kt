/*
 * Renders the lazy-list entry at an index as a clickable rounded card and hands its inner row to
 * HistoryCardContent. Content reads items[index] directly, so the index must fall within items.
 */
package com.jallevel.scanning

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat

internal class HistoryItemContent(
    private val items: List<ScanHistory>,
    private val onItemClick: (ScanHistory) -> Unit,
    private val onDeleteClick: (ScanHistory) -> Unit,
    private val dateFormat: DateFormat
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val history = items[index]
        // A tap on the card reports the whole entry, and surfaceVariant at half alpha gives the
        // card a translucent background.
        Card({ onItemClick(history) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(
            16.dp
        ), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
            // with puts HistoryCardContent in scope so that its ColumnScope extension can run
            // inside the Card's content.
            with(
                HistoryCardContent(
                    onDeleteClick,
                    history,
                    dateFormat
                )
            ) {
                Content()
            }
        }
    }
}
