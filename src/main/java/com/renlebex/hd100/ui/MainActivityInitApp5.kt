package com.renlebex.hd100.ui

internal object MainActivityInitApp5 : () -> Unit {
    override fun invoke() {

    }
}
