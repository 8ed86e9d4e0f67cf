package com.renlebex.hd100.ui

internal object MainActivityLayoutInit21 : () -> Unit {
    override fun invoke() {

    }
}
