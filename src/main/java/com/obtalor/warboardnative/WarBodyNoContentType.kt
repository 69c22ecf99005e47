/*
 * A content-type function that returns null for any value it is given.
 */
package com.obtalor.warboardnative

internal object WarBodyNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
