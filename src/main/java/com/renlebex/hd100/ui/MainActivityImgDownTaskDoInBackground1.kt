package com.renlebex.hd100.ui

internal object MainActivityImgDownTaskDoInBackground1 : (Int) -> Unit {
    override fun invoke(i: Int) {
    }
}
