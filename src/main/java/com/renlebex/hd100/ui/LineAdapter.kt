package com.renlebex.hd100.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import java.util.ArrayList

class LineAdapter(private val context:Context):BaseAdapter() {

    /**
     * Null until setList is called. setList stores the given list reference without copying it.
     */
    private var mList: ArrayList<LineItem>? = null
    private var typeIndex:Int = 0


    fun addData(item: LineItem){ //增加数据节点
    }
    fun addData(index:Int,item: LineItem) {

    }

    fun deleteAll(){ //删除所有数据节点
    }
    fun delData(cid:Int){ //删除制定数据节点


    }

    /**
     * Ids are just positions, so an id follows the slot, not the item.
     */
    override fun getItemId(position: Int): Long { //列表适配器回调
        return position.toLong()
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getCount(): Int {
        return 0
    }

    fun getContext():Context{
        return context
    }


    fun setTypeIndex(index:Int){
        typeIndex = index
    }

    fun getTypeIndex():Int{
        return typeIndex
    }

    fun setList(list:ArrayList<LineItem>){  //设置新的列表数据
        mList = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Reuses the recycled view when one is passed, else returns a blank View.
        return convertView ?: View(context)
    }



}
