package com.renlebex.hd100.ui

//免费账号
class FreeItem {
    /**
     * Plain data holder; every field has a default, so it can be built empty and filled one field
     * at a time.
     */
    var id:Int = 0//节点ID
    var apiurl:String = ""//节点API_URL
    var typeindex:Int = 0//0：icon
    var name:String = "" //默认
    var insale:Int = 0//是否限时销售
    var level:Int = 0//等级
    var sale_price:Int = 0  //特价
    var old_price:Int = 0  //原价
    var sale_time:Int = 360000  //限时销售结束时间戳
    var insale_desc:String = "限时促销 02小时35分45秒 40毫秒"//限时销售剩余时间
    var mid_desc:String = ""//默认
    var right_desc:String = ""//默认 右上动态标签
    var enable_desc:String = ""//默认  可用状态描述
    var isprom:Int = 0  //是否特价节点
    var enable:Int = 0 //1：可用
    var insale_left:Int = 0 //特价节点剩余数量
}
