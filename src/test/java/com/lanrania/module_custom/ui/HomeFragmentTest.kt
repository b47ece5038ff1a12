/*
 * Drives the home screen inside MainActivity under Robolectric, as a user would. It covers picking
 * a sound, switching detection on through the ad, pay and permission dialogs, changing mode,
 * triggering by shake or clap, switching off, and the member and video buttons. setUp resets the
 * saved settings, installs a microphone, a flash camera, an accelerometer and media, and collects
 * every MediaPlayer that is created. The helpers follow each click or pick with Device.idle, so
 * work queued on the main thread runs before each assertion.
 */
package com.lanrania.module_custom.ui

import android.Manifest
import android.app.AlertDialog
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ad.videofree.AdVideoFreeUtils
import com.lanrania.module_custom.entity.JiaoShenEntity
import com.lanrania.module_custom.manager.SettingsManager
import com.lanrania.module_host.MainActivity
import com.lanrania.testing.Device
import com.lanrania.testing.clapBursts
import com.rz.lib_user.UserInfoManger
import com.rz.lib_user.ui.vip.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Each job of the home screen, as MainActivity shows it, driven as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use goes through getInstance after setUp has
     * reset the settings.
     */
    private val settings get() = SettingsManager.getInstance(app)
    private val players = mutableListOf<MediaPlayer>()
    /**
     * Read fresh each time from the shadow SensorManager. Its size shows whether the shake
     * detector is registered, which is whether pocket mode is detecting.
     */
    private val sensorListeners get() = shadowOf(app.getSystemService(SensorManager::class.java)).listeners

    @Before
    fun setUp() {
        Device.forgetSettings()
        Device.useNoonTimeZone()
        Device.installMicrophone()
        Device.addFlashCamera(app)
        Device.addAccelerometer(app)
        Device.acceptMedia()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * use closes the controller when the block ends, even when an assertion fails. The first 500
     * ms of idling lets start-up work posted with a delay run.
     */
    private fun launch(block: (ActivityController<MainActivity>, MainActivity) -> Unit) {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            Device.idle(500)
            block(it, it.get())
        }
    }

    /**
     * The !! makes a lookup of an id that is not on screen fail at once.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)!!

    /**
     * Returns only the children the RecyclerView has laid out, so any position passed to pick must
     * be among them.
     */
    private fun MainActivity.items() = view<RecyclerView>(R.id.rvContent).let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    private fun MainActivity.click(id: Int) {
        view<View>(id).performClick()
        Device.idle()
    }

    private fun MainActivity.pick(position: Int) {
        items()[position].performClick()
        Device.idle()
    }

    /**
     * Works only for a drawable created from a resource id, which is how the tile and switch
     * images are compared.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /**
     * Null when no fragment with the tag is attached, which the tests use to see that a dialog has
     * closed.
     */
    private fun MainActivity.dialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Confirms the preview dialog on screen and grants its permission in the system's request. */
    private fun MainActivity.grantThroughPreviewDialog() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        // The permission request started by the dialog's positive button is answered as granted,
        // which moves the flow on to the next permission.
        Device.answerPermissionRequest(this, granted = true)
    }

    /** Picks a sound and turns the switch on where switching on is free. */
    private fun MainActivity.switchOn() {
        // With this flag saved, the ad-or-pay dialog is not shown. Both permissions are also
        // granted up front, so picking the first sound and clicking the switch start detection
        // directly.
        MMKVUtils.save(SwitchConfigUtils.FREE_USE_KEY + 3, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        pick(0)
        click(R.id.ivSwitch)
    }

    @Test
    fun start_showsTheSoundsTheSavedModeAndTheButtonsForTheUser() {
        // Mode 1 is saved before launch, so the whistle tile must show as selected and the easy
        // tile as not selected.
        settings.currentMode = 1
        launch { _, activity ->
            val titles = activity.items().map { it.findViewById<TextView>(R.id.tvName)!!.text.toString() }
            assertEquals(JiaoShenEntity.generateData().map { it.title }, titles)
            assertEquals(R.mipmap.image_blue_tile_unsel, activity.view<ImageView>(R.id.ivEasyMode).resId())
            assertEquals(R.mipmap.image_green_tile, activity.view<ImageView>(R.id.ivWhistleMode).resId())
            assertTrue(activity.view<View>(R.id.ivGoVip).isShown)
            assertTrue(activity.view<View>(R.id.ivVideoAdFree).isShown)
        }
        // With user features off in audit mode, both the member button and the video button are
        // hidden.
        MMKVUtils.save(SwitchConfigUtils.SHOW_USER_KEY, false)
        MMKVUtils.save(SwitchConfigUtils.AUDIT_MODE_KEY, true)
        launch { _, activity ->
            assertEquals(View.GONE, activity.view<View>(R.id.ivGoVip).visibility)
            assertEquals(View.GONE, activity.view<View>(R.id.ivVideoAdFree).visibility)
        }
        MMKVUtils.save(SwitchConfigUtils.SHOW_USER_KEY, true)
        MMKVUtils.save(SwitchConfigUtils.AUDIT_MODE_KEY, false)
        // A member also sees neither button.
        MMKVUtils.save(UserInfoManger.VIP_KEY, true)
        launch { _, activity ->
            assertEquals(View.GONE, activity.view<View>(R.id.ivGoVip).visibility)
            assertEquals(View.GONE, activity.view<View>(R.id.ivVideoAdFree).visibility)
        }
    }

    @Test
    fun pickSound_highlightsSavesAndPlaysItOnceAtTheSavedVolume() {
        settings.soundVolume = 40
        launch { _, activity ->
            activity.pick(2)
            // Only the picked item stays fully opaque and is scaled to 1.1. The others are dimmed
            // to 0.7.
            assertEquals(listOf(0.7f, 0.7f, 1.0f, 0.7f), activity.items().take(4).map { it.alpha })
            assertEquals(1.1f, activity.items()[2].scaleX)
            assertEquals("niaojiaosheng.mp3", settings.selectedAudioName)
            // The preview plays once, not looping, and the saved volume 40 becomes 0.4.
            val player = players.single()
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
            assertEquals(0.4f, shadowOf(player).leftVolume)
            assertFalse(player.isLooping)
        }
        // A fresh launch restores the highlight from the saved selection.
        launch { _, activity -> assertEquals(1.0f, activity.items()[2].alpha) }
    }

    @Test
    fun pickSound_whenTheAudioCannotPlay_toasts() {
        // With no media info for any source, playing the pick fails and a toast is shown instead.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        launch { _, activity ->
            activity.pick(1)
            assertEquals("音频文件播放失败", latestToast())
        }
    }

    @Test
    fun modeTile_swapsSavesAndRestartsDetectionInTheNewMode() {
        launch { _, activity ->
            activity.switchOn()
            // switchOn starts the default pocket mode, which registers the one shake listener.
            assertEquals(1, sensorListeners.size)

            activity.click(R.id.ivWhistleMode)
            assertEquals(R.mipmap.image_blue_tile_unsel, activity.view<ImageView>(R.id.ivEasyMode).resId())
            assertEquals(R.mipmap.image_green_tile, activity.view<ImageView>(R.id.ivWhistleMode).resId())
            assertEquals(1, settings.currentMode)
            // Switching to whistle mode unregisters the shake listener, shows the mode toast and
            // starts reading the microphone.
            assertTrue(sensorListeners.isEmpty())
            assertEquals("拍手口哨模式已启动，拍手或吹口哨播放声音", latestToast())
            assertTrue(Device.waitUntil { Device.reads.get() > 0 })

            // Clicking the tile that is already selected does nothing: no new toast appears and
            // the tile stays the same.
            val toasts = ShadowToast.shownToastCount()
            activity.click(R.id.ivWhistleMode)
            assertEquals(toasts, ShadowToast.shownToastCount())
            assertEquals(R.mipmap.image_green_tile, activity.view<ImageView>(R.id.ivWhistleMode).resId())
        }
    }

    @Test
    fun switchOn_withoutASound_onlyToasts() {
        MMKVUtils.save(SwitchConfigUtils.FREE_USE_KEY + 3, true)
        launch { _, activity ->
            activity.click(R.id.ivSwitch)
            assertEquals("请先选择一个声音", latestToast())
            assertEquals(R.mipmap.img_ball_hover_unsel, activity.view<ImageView>(R.id.ivSwitch).resId())
            assertFalse(settings.isDetectionEnabled)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun switchOn_unpaid_videoOpensTheWindowThenTheSwitchTurnsOnThroughThePermissionDialogs() {
        launch { _, activity ->
            activity.pick(0)
            activity.click(R.id.ivSwitch)
            // The positive button chooses the video. That closes the dialog, opens the video
            // dialog and saves the current time under VIDEOFREE_KEY.
            activity.dialog("AdOrPayDialog")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Device.idle()
            assertNull(activity.dialog("AdOrPayDialog"))
            assertTrue(activity.dialog("VideoFreeDialog")!!.isShowing)
            assertTrue(System.currentTimeMillis() - MMKVUtils.get(AdVideoFreeUtils.VIDEOFREE_KEY, 0L) < 5000)
            activity.dialog("VideoFreeDialog")!!.dismiss()

            val switch = activity.view<ImageView>(R.id.ivSwitch)
            // After the window opens, the switch turns on and first plays a scale animation. After
            // 1000 ms it pulses with an alpha animation that repeats forever, and detection is
            // saved as enabled.
            switch.performClick()
            assertEquals(R.mipmap.img_ball_hover_sel, switch.resId())
            assertTrue(switch.animation is ScaleAnimation)
            Device.idle(1000)
            assertTrue(switch.animation is AlphaAnimation)
            assertEquals(Animation.INFINITE, switch.animation.repeatCount)
            assertTrue(settings.isDetectionEnabled)

            // The permissions are asked in order, camera first, then microphone. Pocket mode
            // starts only after both are granted.
            assertEquals("相机权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            activity.grantThroughPreviewDialog()
            assertEquals("麦克风权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            activity.grantThroughPreviewDialog()
            assertEquals("口袋模式已启动，摇晃手机播放声音", latestToast())
            assertEquals(1, sensorListeners.size)
        }
    }

    @Test
    fun switchOn_unpaid_payOpensTheMemberCentre_andWithoutItOnlyTheVideoIsOffered() {
        launch { _, activity ->
            activity.pick(0)
            activity.click(R.id.ivSwitch)
            // The negative button chooses paying. It closes the dialog and starts VipActivity,
            // whose page tells a non-member so.
            activity.dialog("AdOrPayDialog")!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            Device.idle()
            assertNull(activity.dialog("AdOrPayDialog"))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(VipActivity::class.java.name, intent.component!!.className)
            Robolectric.buildActivity(VipActivity::class.java, intent).setup().use {
                val page = it.get().window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup
                assertTrue((page.getChildAt(0) as TextView).text.contains("您还不是会员"))
            }

            // With user features off, the switch offers only the ad dialog, and detection stays
            // off.
            MMKVUtils.save(SwitchConfigUtils.SHOW_USER_KEY, false)
            activity.click(R.id.ivSwitch)
            assertTrue(activity.dialog("AdDialog")!!.isShowing)
            assertFalse(settings.isDetectionEnabled)
        }
    }

    @Test
    fun trigger_shakeInPocketMode_loopsTheSoundAndFlashesForTheSavedTimes() {
        settings.soundVolume = 50
        settings.soundDuration = 2f
        settings.flashlightInterval1 = 0.2f
        settings.flashlightInterval2 = 0.4f
        launch { _, activity ->
            activity.switchOn()
            // The preview player from switchOn is cleared, so the single player left is the one
            // the shake starts.
            players.clear()
            Device.accelerate(app, 15f)
            Device.idle()
            val player = players.single()
            // The trigger loops the sound at the saved volume 50, which becomes 0.5. The torch
            // follows the saved intervals: on at 0 ms, off at 200 ms, on again at 600 ms.
            assertTrue(player.isLooping)
            assertEquals(0.5f, shadowOf(player).leftVolume)
            assertEquals("找手机已触发 - 音频 - 闪光灯", latestToast())
            assertTrue(Device.torchOn(app))
            Device.idle(200)
            assertFalse(Device.torchOn(app))
            Device.idle(400)
            assertTrue(Device.torchOn(app))
            assertTrue(player.isPlaying)
            // At 2100 ms the saved 2 s duration has passed, so the sound has stopped.
            Device.idle(1500)
            assertFalse(player.isPlaying)
        }
    }

    @Test
    fun trigger_clapInClapMode_withSoundOff_playsSilentlyAndFlashes() {
        settings.currentMode = 1
        settings.isSoundEnabled = false
        launch { _, activity ->
            activity.switchOn()
            players.clear()
            Device.sound = clapBursts
            // In clap mode with sound off, a player is still created, but at volume 0. The trigger
            // toast names only the flashlight.
            assertTrue(Device.waitUntil { latestToast()?.startsWith("找手机已触发") == true })
            assertEquals("找手机已触发 - 闪光灯", latestToast())
            assertEquals(0f, shadowOf(players.single()).leftVolume)
            assertTrue(Device.torchOn(app))
        }
    }

    @Test
    fun switchOff_stopsEverythingAndSavesIt() {
        launch { _, activity ->
            activity.switchOn()
            Device.accelerate(app, 15f)
            Device.idle()
            // Switching off after a trigger resets the switch image and animation and unregisters
            // the shake listener. It also releases the player, leaves the torch off and saves
            // detection as disabled.
            activity.click(R.id.ivSwitch)
            val switch = activity.view<ImageView>(R.id.ivSwitch)
            assertEquals(R.mipmap.img_ball_hover_unsel, switch.resId())
            assertNull(switch.animation)
            assertTrue(sensorListeners.isEmpty())
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
            Device.idle(1000)
            assertFalse(Device.torchOn(app))
            assertFalse(settings.isDetectionEnabled)

            // Two quick clicks turn the switch on and off again. The pulse that the first click
            // schedules for 1000 ms later must not start once the switch is off.
            switch.performClick()
            switch.performClick()
            Device.idle(1000)
            assertFalse(switch.animation is AlphaAnimation)
        }
    }

    @Test
    fun modeTile_withTheSwitchOnButThePermissionNotGiven_asksForItBeforeDetecting() {
        MMKVUtils.save(SwitchConfigUtils.FREE_USE_KEY + 3, true)
        launch { _, activity ->
            activity.pick(0)
            activity.click(R.id.ivSwitch)
            // The camera dialog is declined, so the switch is on without the permission.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            Device.idle()
            // Changing mode now asks for the camera permission again, and does not start reading
            // the microphone.
            activity.click(R.id.ivWhistleMode)
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
            assertEquals("相机权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            assertFalse(Device.isReading())
        }
    }

    @Test
    fun pauseAndResume_stopAndRestartDetection() {
        launch { controller, activity ->
            activity.switchOn()
            assertEquals(1, sensorListeners.size)
            // Pausing the activity unregisters the shake listener. Resuming registers it again
            // once the main thread has idled.
            controller.pause()
            assertTrue(sensorListeners.isEmpty())
            controller.resume()
            Device.idle()
            assertEquals(1, sensorListeners.size)
        }
    }

    @Test
    fun buttons_videoFreeOpensItsDialogOrTheAlreadyFreeOne_vipOpensTheMemberCentre() {
        launch { _, activity ->
            activity.click(R.id.ivVideoAdFree)
            assertTrue(activity.dialog("VideoFreeDialog")!!.isShowing)
            activity.dialog("VideoFreeDialog")!!.dismiss()
            Device.idle()

            // With a video watched just now and today's flag set, the button opens the
            // already-free dialog instead.
            MMKVUtils.save(AdVideoFreeUtils.VIDEOFREE_KEY, System.currentTimeMillis())
            MMKVUtils.save(AdVideoFreeUtils.VIDEOFREE_TODAY_KEY, true)
            activity.click(R.id.ivVideoAdFree)
            assertTrue(activity.dialog("VideoFreeAlreadyDialog")!!.isShowing)
            activity.dialog("VideoFreeAlreadyDialog")!!.dismiss()
            Device.idle()
            // Once the saved time is 24 hours old, the button offers the video dialog again.
            MMKVUtils.save(AdVideoFreeUtils.VIDEOFREE_KEY, System.currentTimeMillis() - 24 * 3_600_000L)
            activity.click(R.id.ivVideoAdFree)
            assertTrue(activity.dialog("VideoFreeDialog")!!.isShowing)

            // The member button starts VipActivity.
            activity.click(R.id.ivGoVip)
            assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
