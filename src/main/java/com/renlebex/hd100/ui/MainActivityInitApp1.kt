package com.renlebex.hd100.ui

internal object MainActivityInitApp1 : () -> Unit {
    override fun invoke() {

    }
}
