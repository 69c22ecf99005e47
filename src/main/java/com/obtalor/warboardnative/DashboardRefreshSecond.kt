package com.obtalor.warboardnative

/**
 * Calls the same refresh as DashboardRefreshFirst, so either can be used.
 */
class DashboardRefreshSecond(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
