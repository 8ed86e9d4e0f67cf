/*
 * Progress callback that takes an int and does nothing with it.
 */
package com.renlebex.hd100.ui

internal object IgnoreProgress : (Int) -> Unit {
    override fun invoke(i: Int) {
    }
}
