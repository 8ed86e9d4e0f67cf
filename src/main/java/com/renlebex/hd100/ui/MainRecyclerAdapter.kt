package com.renlebex.hd100.ui

class MainRecyclerAdapter(val activity: MainActivity) {
    fun updateSelectedItem(pos: Int) {
        TODO()
    }
}
