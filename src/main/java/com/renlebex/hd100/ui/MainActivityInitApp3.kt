package com.renlebex.hd100.ui

internal object MainActivityInitApp3 : () -> Unit {
    override fun invoke() {

    }
}
