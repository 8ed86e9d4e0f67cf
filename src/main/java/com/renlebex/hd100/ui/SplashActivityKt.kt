/*
 * Holds the process-wide flag SplashActivity checks to skip startup.
 */
@file:JvmName("SplashActivityKt")

package com.renlebex.hd100.ui

var isRunningMain = false
