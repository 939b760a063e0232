/*
 * Lays out one scan-history row: a list icon, then a weighted column holding the item's content
 * and its formatted time, then a delete button. Content is an extension on ColumnScope, so it can
 * only be called inside a column-style parent, as HistoryItemContent does inside a Card.
 */
package com.jallevel.scanning

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

internal class HistoryCardContent(
    private val onDeleteClick: (ScanHistory) -> Unit,
    private val history: ScanHistory,
    private val dateFormat: DateFormat
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(
                16.dp
            ).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.List,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(16.dp))
            // Weight 1f gives the text column all the width left after the 24dp icon, the 16dp
            // spacer and the button, which keeps the delete button at the row's end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Long scan content is cut to a single line.
                Text(
                    history.content,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    dateFormat.format(Date(history.timestamp)),
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Only this button reports a deletion, and a tap anywhere else reaches the enclosing
            // Card's click handler.
            IconButton({ onDeleteClick(history) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}
