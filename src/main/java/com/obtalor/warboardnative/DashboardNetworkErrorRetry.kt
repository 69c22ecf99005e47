package com.obtalor.warboardnative

/**
 * Calls the same refresh as DashboardApiErrorRetry, so either can be used.
 */
class DashboardNetworkErrorRetry(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
