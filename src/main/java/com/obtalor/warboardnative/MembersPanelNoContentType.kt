/*
 * Returns null for any item, giving items no distinct content type.
 */
package com.obtalor.warboardnative

object MembersPanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
