/*
 * Forwards a no-argument callback to the view model's refresh call.
 */
package com.obtalor.warboardnative

class RefreshAction(private val vm: DashboardViewModel) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
