/*
 * Holds one VIP plan's fields as mutable properties; init gives every String a non-null default,
 * empty except insale_desc, and sets sale_time, while the other numbers start at 0.
 */
package com.renlebex.hd100.ui

class VipItem {
    var id = 0
    var level = 0
    var name: String
    var enable = 0
    var apiurl: String
    var typeindex = 0
    var insale = 0
    var insale_desc: String
    var old_price = 0
    var isprom = 0
    var insale_left = 0
    var sale_time: Int

    var sale_price = 0
    var mid_desc: String
    var right_desc: String
    var enable_desc: String

    init {
        sale_time = 360000
        insale_desc = "限时促销 02小时35分45秒 40毫秒"
        mid_desc = ""
        right_desc = ""
        enable_desc = ""
        name = ""
        apiurl = ""
    }
}
