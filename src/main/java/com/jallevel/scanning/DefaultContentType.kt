/*
 * Content-type function that ignores its item and always returns null.
 */
package com.jallevel.scanning

internal object DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
