/*
 * Holds one row of the expandable line list, reached through paired get and set methods except for
 * childs. A new item has cid and region -1, so LineAdapter treats it as a header until setRegion
 * gives it another region.
 */
package com.renlebex.hd100.ui

import java.util.ArrayList

class LineItem{       //可展开线路节点对象
    private var id:Int = 0               //节点id
    private var cid:Int = -1             //节点cid
    private var name:String = ""     //节点中文名
    private var cname:String = ""    //节点英文名
    private var enable:Int = 0           //节点可用
    private var open:Int = 0             //节点限制
    private var region:Int = -1          //大区
    /**
     * LineAdapter draws a header as open when this is 1 and as closed for any other value.
     */
    private var state:Int = 0            //缓存状态
    private var enable_desc:String = ""  //节点可用描述
    /**
     * Being lateinit, it throws if read before it is assigned.
     */
    lateinit var childs:ArrayList<LineItem>   //子节点
    fun getCid():Int{return cid}
    fun getEnable_desc():String{return enable_desc}
    fun getEnable():Int{return enable}
    fun getState():Int{return state}
    fun getRegion():Int{return region}
    fun getName():String{return name}
    fun getCname():String{return cname}
    fun getId():Int{return id}

    fun getOpen():Int{return open}


    fun setCid(cid:Int){ this.cid = cid }
    fun setEnable_desc(enable_desc:String){this.enable_desc = enable_desc }
    fun setEnable(enable:Int){this.enable = enable }
    fun setState(state:Int){this.state = state }
    fun setRegion(region:Int){this.region = region   }
    fun setName(name:String){this.name = name  }
    fun setCname(cname:String){ this.cname = cname }
    fun setId(id:Int){this.id = id  }

    fun setOpen(open:Int){ this.open = open }



}
