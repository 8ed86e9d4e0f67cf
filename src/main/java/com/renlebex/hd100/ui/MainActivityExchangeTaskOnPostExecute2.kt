package com.renlebex.hd100.ui

internal object MainActivityExchangeTaskOnPostExecute2 : () -> Unit {
    override fun invoke() {

    }
}
