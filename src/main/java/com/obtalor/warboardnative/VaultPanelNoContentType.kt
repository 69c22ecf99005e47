/*
 * Returns null for any item, giving items no distinct content type.
 */
package com.obtalor.warboardnative

object VaultPanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
