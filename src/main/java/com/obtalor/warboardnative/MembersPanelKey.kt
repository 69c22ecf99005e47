/*
 * Returns a MemberBars row's playerId for use as its list key.
 */
package com.obtalor.warboardnative

object MembersPanelKey : (MemberBars) -> Any? {
    override fun invoke(it: MemberBars): Any? {
        return it.playerId
    }
}
