/*
 * Binds one ScanHistory to a click callback as a no-argument action.
 */
package com.jallevel.scanning

internal class ItemClickAction(
    private val onItemClick: (ScanHistory) -> Unit,
    private val item: ScanHistory
) : Function0<Unit> {
    override fun invoke() {
        onItemClick(item)
    }
}
