package com.obtalor.warboardnative

/**
 * Process-wide holder for a tab hint waiting to be picked up by the UI.
 */
object DeepLinkBus {
    /**
     * Makes a write from one thread visible to readers on others; reading and clearing are
     * separate steps.
     */
    @Volatile
    var pendingTab: String? = null
}
