/*
 * A shared callback that does nothing, for places that require an action.
 */
package com.renlebex.hd100.ui

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
