/*
 * Handles a tap in the navigation list by rebuilding grid entries from the JSON array stored
 * locally under "grid_items" and opening the tapped entry's link. Every tap parses the stored text
 * again, so the entries are whatever was last saved. The tapped position indexes straight into the
 * parsed list.
 */
package com.renlebex.hd100.ui

import android.view.View
import android.widget.AdapterView
import org.json.JSONArray
import org.json.JSONObject

class NavItemClickListener(private val activity: MainActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val data = activity.getLocalKV(activity, "grid_items")

        val gridItems = ArrayList<MainActivity.GridItem>()
        // An empty stored value leaves the list empty, so the check below ignores the tap.
        if (data != "") {
            val dataArrays = JSONArray(data)
            if (dataArrays.length() > 0) {
                for (k in 0..dataArrays.length() - 1) {
                    // Each element is parsed again from its string form; keys missing from it keep
                    // GridItem's defaults.
                    val json = JSONObject(dataArrays.get(k).toString())
                    val item = MainActivity.GridItem()

                    if (json.has("icon")) {
                        item.icon = json.get("icon").toString()
                    }
                    if (json.has("name")) {
                        item.name = json.get("name").toString()
                    }
                    if (json.has("action")) {
                        item.action = json.get("action").toString()
                    }
                    if (json.has("id")) {
                        item.id = json.get("id").toString()
                    }
                    if (json.has("schema")) {
                        item.schema = json.get("schema").toString()
                    }
                    if (json.has("inapp")) {
                        // inapp must hold integer text, since toInt throws on anything else.
                        item.inapp = json.get("inapp").toString().toInt()
                    }
                    gridItems.add(item)
                }
            }
        }

        // Taps past the end of the list or on an entry with an empty action do nothing, e.g.
        // position 2 needs at least 3 parsed entries.
        if (gridItems.size >= position + 1 && gridItems[position].action != "") {
            // inapp 1 opens the action inside the app; otherwise the schema link is used when set
            // and openable, else the action URL.
            if (gridItems[position].inapp == 1) {
                CommUrlApi.openCustomUrl(activity, gridItems[position].action)
            } else {
                if (gridItems[position].schema != "" && CommUrlApi.canOpenUrl(activity, gridItems[position].schema)) {
                    CommUrlApi.openUrl(activity, gridItems[position].schema)
                } else {
                    CommUrlApi.openUrl(activity, gridItems[position].action)
                }
            }
        }
    }
}
