package com.jallevel.scanning

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved scan: its text, its format code and when it was scanned, in epoch milliseconds.
 */
@Entity(tableName = "scan_history")
data class ScanHistory(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val content: String,
    val format: Int,
    val timestamp: Long = System.currentTimeMillis()
)
