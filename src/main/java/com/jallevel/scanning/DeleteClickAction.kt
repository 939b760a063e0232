/*
 * Binds one ScanHistory to a delete callback as a no-argument action.
 */
package com.jallevel.scanning

internal class DeleteClickAction(
    private val onDeleteClick: (ScanHistory) -> Unit,
    private val item: ScanHistory
) : Function0<Unit> {
    override fun invoke() {
        onDeleteClick(item)
    }
}
