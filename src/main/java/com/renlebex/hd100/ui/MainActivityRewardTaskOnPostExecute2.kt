package com.renlebex.hd100.ui

internal object MainActivityRewardTaskOnPostExecute2 : () -> Unit {
    override fun invoke() {

    }
}
