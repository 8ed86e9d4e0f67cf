package com.renlebex.hd100.ui

/**
 * Empty callback for a dialog button that should do nothing.
 */
object ToggleNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
