/*
 * Declares Room database access for the scan_history table: inserting rows, reading all of them as
 * a stream, deleting one row and clearing the table.
 */
package com.jallevel.scanning

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScanDao {
    /**
     * A row whose key clashes with an existing one replaces that row instead of failing the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ScanHistory)

    /**
     * Room re-emits the whole list, newest timestamp first, each time the table changes.
     */
    @Query("SELECT * FROM scan_history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<ScanHistory>>

    @Delete
    suspend fun delete(history: ScanHistory)

    @Query("DELETE FROM scan_history")
    suspend fun deleteAll()
}
