package com.renlebex.hd100.ui

/**
 * Plain holder whose fields all start as empty strings, never null.
 */
class Line {
    var name = ""          //线路名
    var desc  = ""         //描述
    var action = ""        //跳转链接
}
