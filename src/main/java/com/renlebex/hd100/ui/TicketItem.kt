package com.renlebex.hd100.ui

/**
 * One order in TicketActivity's list, as TicketListTask fills it from the "data" rows.
 */
class TicketItem {
    var id: String = ""
    var ordno: String = ""
    var time: String = ""
    var status: String = ""
    var statustxt: String = ""
    var rela_money: String = ""
    var despt: String = ""
}
