/*
 * Mutable holder for one FAQ row; FaqAdapter reads every field.
 */
package com.renlebex.hd100.ui

class FaqItem {
    var region: Int = 0
    var state: Int = 0
    var q: String = ""
    var a: String = ""
}
