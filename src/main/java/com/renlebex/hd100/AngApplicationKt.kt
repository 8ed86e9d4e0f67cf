/*
 * Holds top-level state shared by AngApplication: notice flag and ad timing.
 */
@file:JvmName("AngApplicationKt")

package com.renlebex.hd100

var isInitElva = false
var isNeedShowNotice = true
var lastReloadAd = 0
