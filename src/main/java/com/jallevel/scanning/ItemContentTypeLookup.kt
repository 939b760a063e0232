/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package com.jallevel.scanning

internal class ItemContentTypeLookup(
    private val contentType: (ScanHistory) -> Any?,
    private val items: List<ScanHistory>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
