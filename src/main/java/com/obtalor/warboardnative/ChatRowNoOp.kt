package com.obtalor.warboardnative

/** No-op action for a chat row. */
object ChatRowNoOp : () -> Unit {
    /**
     * Fills a required click slot while doing nothing when tapped.
     */
    override fun invoke() {}
}
