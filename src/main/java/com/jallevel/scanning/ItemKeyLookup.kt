/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.jallevel.scanning

internal class ItemKeyLookup(
    private val key: (ScanHistory) -> Any?,
    private val items: List<ScanHistory>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
