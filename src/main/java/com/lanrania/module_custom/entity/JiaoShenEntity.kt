/*
 * Defines the sound entries shown to the user, each pairing a mipmap icon, a display title and an
 * audio file name.
 */
package com.lanrania.module_custom.entity

import com.lanrania.module_custom.R

data class JiaoShenEntity(val resId: Int, val title: String, val audioName: String) {
    companion object {
        /**
         * Builds a new list of the same ten entries in a fixed order on every call; it is typed as
         * a read-only List, though its runtime type is mutable.
         */
        fun generateData(): List<JiaoShenEntity> {
            val mutableList = mutableListOf<JiaoShenEntity>()
            mutableList.add(JiaoShenEntity(R.mipmap.icon_cat_voice, "猫叫", "mao.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_dog_voice, "狗吠", "gou.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_bird_voice, "鸟叫", "niaojiaosheng.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_light_voice, "雷电", "leisheng.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_bugle_voice, "号角", "junhao.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_whistle_voice, "口哨", "koshao.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_doorbell_voice, "门铃", "menglingsheng.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_gun_voice, "步枪声", "buqiangsheng.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_car_voice, "汽车喇叭", "qichelaba.mp3"))
            mutableList.add(JiaoShenEntity(R.mipmap.icon_siren_voice, "警笛", "jingshaosheng.mp3"))

            return mutableList
        }
    }
}
