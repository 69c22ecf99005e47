/*
 * Returns a VaultRequest's id for use as its list key.
 */
package com.obtalor.warboardnative

object VaultRequestIdKey : (VaultRequest) -> Any? {
    override fun invoke(it: VaultRequest): Any? {
        return it.id
    }
}
