/*
 * Defines one bottom-tab entry as a label plus the mipmap ids for its selected and unselected
 * icons, and builds the fixed list of four tabs.
 */
package com.lanrania.module_host.entity

import com.lanrania.module_host.R

import java.util.ArrayList

data class TabInfoEntity(
    val name: String,
    val selIcon: Int,
    val unSelIcon: Int
){
    companion object{
        /**
         * Returns a new list on each call, so a caller's list is never shared with another caller;
         * entries keep the order they are added in.
         */
        fun getData():List<TabInfoEntity>{
            val list = ArrayList<TabInfoEntity>()
            list.add(TabInfoEntity("首页",R.mipmap.icon_home_sel_tab,R.mipmap.icon_home_unsel_tab))
            list.add(TabInfoEntity("自定义",R.mipmap.icon_customize_sel_tab,R.mipmap.icon_customize_unsel_tab))
            list.add(TabInfoEntity("拍一拍",R.mipmap.icon_pat_sel_tab,R.mipmap.icon_pat_unsel_tab))
            list.add(TabInfoEntity("我的",R.mipmap.icon_mine_sel_tab,R.mipmap.icon_mine_unsel_tab))
            return list
        }

    }
}
