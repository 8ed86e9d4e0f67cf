package com.renlebex.hd100.ui

import android.app.Activity

/**
 * The parent of every screen. The screens build their own views and call only Activity members
 * on it.
 */
open class BaseActivity : Activity()
