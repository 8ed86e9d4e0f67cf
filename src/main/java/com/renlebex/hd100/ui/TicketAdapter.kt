package com.renlebex.hd100.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class TicketAdapter(val context: Context) : BaseAdapter() {
    private var list: ArrayList<TicketItem> = ArrayList()

    fun setList(list: ArrayList<TicketItem>) {
        this.list = list
    }

    fun deleteAll() {
        list.clear()
    }

    fun addData(item: TicketItem) {
        list.add(item)
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): TicketItem = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        TODO()
    }
}
