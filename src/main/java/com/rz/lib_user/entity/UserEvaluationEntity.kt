/*
 * Models one user review as an avatar image id, a display name, a source-channel label and the
 * review text, and builds a hard-coded list of five sample reviews. getList creates a new mutable
 * list on every call and returns it through the read-only List type, in the order the entries are
 * added.
 */
package com.rz.lib_user.entity

import com.rz.lib_user.R

/**
 * avatar holds an R.mipmap resource id, not a URL or bitmap, so it must be loaded through the
 * app's resources.
 */
data class UserEvaluationEntity(
    val avatar:Int,
    val userName:String,
    val market:String,
    val evaluation:String,
){
    companion object{
        /**
         * Builds a fresh list each time, so callers never share one list instance between calls.
         */
        fun getList():List<UserEvaluationEntity>{
            val list = mutableListOf<UserEvaluationEntity>()
            list.add(
                UserEvaluationEntity(
                    R.mipmap.avatar_1,
                    "小鹿",
                    "来自小米渠道",
                    "昨天做饭时手机放餐边柜，转身就忘。喊了五分钟‘宝宝你在哪’，厨房油烟机又吵，急得冒汗！突然想起来装了这个App，拍了两下掌——神奇！手机在抽屉里‘叮咚叮咚’狂响，秒找到！现在全家都设成了默认开机，老人小孩一学就会，比找手机铃声实用100倍！"
                )
            )
            list.add(
                UserEvaluationEntity(
                    R.mipmap.avatar_2,
                    "晴天",
                    "来自vivo渠道",
                    "作为每天在工位堆成山的文件里找手机的社畜，这App简直是救命！早上赶报告手机滑进文件堆，拍三下手，手机立刻从A4纸山里‘嗡——’地震动起来，同事都看呆了…关键完全不占内存，后台静默运行，省电到离谱！现在全组都在求链接，办公幸福感+200%"
                )
            )
            list.add(
                UserEvaluationEntity(
                    R.mipmap.avatar_3,
                    "木子",
                    "来自vivo渠道",
                    "以前找手机总忍不住吼娃‘别乱动我手机’，结果娃哭我也急。现在手机放沙发上被娃拿走玩，只要拍拍手，手机在娃怀里‘滴滴滴’响，他反而咯咯笑递过来～操作巨简单，就一个开关按钮，长辈看一遍也会用！当妈后才懂，这种‘不打扰式’找手机有多香"
                )
            )
            list.add(
                UserEvaluationEntity(
                    R.mipmap.avatar_4,
                    "星河",
                    "来自oppo渠道",
                    "给老爸装了后，他逢人就夸！以前他总把手机塞茶几缝、沙发垫下，喊半天找不到还生气。现在拍两下手，手机在他常坐的藤椅里‘叮铃叮铃’响，他边找边说‘这比我那破手机铃声管用多了’～界面大图标超清晰，爸妈不用研究，打开就能用，孝心产品+1"
                )
            )
            // This fifth entry uses avatar_6, so no entry in the list uses avatar_5.
            list.add(
                UserEvaluationEntity(
                    R.mipmap.avatar_6,
                    "橙子",
                    "来自荣耀渠道",
                    "本来只想用来拍手找手机，结果发现能调音量/铃声！我把铃声换成了我家猫叫，找手机时手机在衣柜里‘喵喵’响，又搞笑又好记～还能设置‘连续拍3下才触发’防误触，安全感拉满！开发者肯定自己找手机找疯了，连这种小细节都想到了，爱了爱了"
                )
            )
            return list
        }
    }
}
