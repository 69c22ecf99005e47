/*
 * Renders the vault request at a lazy-list index as a VaultRequestRow. Its two callbacks either
 * claim the request with its amount and requester id or cancel it by id through OcViewModel.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class VaultPanelItemContent(
    private val items: List<Any?>,
    private val vm: OcViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index] as VaultRequest
        VaultRequestRow(
            request,
            { vm.claimVaultRequest(request.id, request.amount, request.requesterId) },
            { vm.cancelVaultRequest(request.id) }
        )
    }
}
