/*
 * Turns the view model's clearIncomingShout call into a plain no-argument callback.
 */
package com.obtalor.warboardnative

internal class ClearIncomingShoutHandler(private val vm: WarRoomViewModel) : () -> Unit {
	override fun invoke() {
		vm.clearIncomingShout()
	}
}
