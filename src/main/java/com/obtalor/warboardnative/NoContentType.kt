/*
 * Content-type function that returns null for every item, whatever its type.
 */
package com.obtalor.warboardnative

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
