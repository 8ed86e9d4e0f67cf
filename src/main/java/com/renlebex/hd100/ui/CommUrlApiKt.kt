/*
 * Holds the process-wide values CommUrlApi reads: the epoch seconds at which the throttled update
 * and account refreshes last ran, both 0 at start, the primary hosts getApiDomain picks from at
 * random, and the backup hosts callApi tries in order. JvmName sets the Java class name of these
 * top-level declarations.
 */
@file:JvmName("CommUrlApiKt")

package com.renlebex.hd100.ui

var lastGetUpdate: Int = 0

var lastCheckToken: Int = 0

var default_random_domain: Array<String> = arrayOf("https://www.node01.example:20000", "https://www.node02.example:20000", "https://www.node03.example:20000", "https://www.node04.example:20000", "https://www.node05.example:20000", "https://www.node06.example:20000", "https://www.node07.example:20000", "https://www.node08.example:20000", "https://www.node09.example:20000", "https://www.node10.example:20000", "https://www.node11.example:20000", "https://www.node12.example:20000", "https://www.node13.example:20000", "https://www.node14.example:20000", "https://www.node15.example:20000", "https://www.node16.example:20000", "https://www.node17.example:20000", "https://www.node18.example:20000", "https://www.node19.example:20000", "https://www.node20.example:20000")

var default_backup_domain: Array<String> = arrayOf("https://www.backup01.example:20000", "https://www.backup02.example:20000", "https://www.backup03.example:20000")
