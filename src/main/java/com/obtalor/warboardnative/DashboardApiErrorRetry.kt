/*
 * Wraps the view model's refresh as a no-argument retry callback.
 */
package com.obtalor.warboardnative

class DashboardApiErrorRetry(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
