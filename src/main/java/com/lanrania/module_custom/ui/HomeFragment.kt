/*
 * Lets the user pick a sound from a four-column grid, then arms a trigger that plays that sound in
 * a loop and can flash the flashlight: mode 0 listens for shaking, mode 1 for whistles or claps.
 * Turning the switch on goes through the ad or pay check, then startSwitch, then a camera request
 * whose callback makes the microphone request, and only then startDetection. Both detectors call
 * onDetectionTriggered, which reads volume, duration and flash intervals from SettingsManager on
 * each trigger. The flags checkStart, isDetectionActive and selectedAudio are shared by the click
 * handlers and the lifecycle callbacks. onPause stops the hardware but keeps isDetectionActive so
 * that onResume can restart it, and onDestroyView releases the managers.
 */
package com.lanrania.module_custom.ui

import android.Manifest
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.adapter.DefaultDiffCallback
import com.lanrania.lib_base.adapter.GridSpacingItemDecoration
import com.lanrania.lib_base.adapter.ViewBindAdapter
import com.lanrania.lib_base.adapter.bindAdapter
import com.lanrania.lib_base.ext.gone
import com.lanrania.lib_base.ext.visible
import com.lanrania.lib_base.fragment.MVVMBaseFragment
import com.lanrania.lib_base.viewmodel.BaseViewModel
import com.lanrania.module_ad_switch_manager.AdShowHelper
import com.lanrania.module_ad_switch_manager.utils.AdFunClickUtils
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ad.videofree.AdVideoFreeUtils
import com.lanrania.module_custom.databinding.FragmentHomeLayoutBinding
import com.lanrania.module_custom.databinding.ItemJiaoshengContentLayoutBinding
import com.lanrania.module_custom.entity.JiaoShenEntity
import com.lanrania.module_custom.manager.AudioPlayerManager
import com.lanrania.module_custom.manager.FlashlightManager
import com.lanrania.module_custom.manager.SettingsManager
import com.lanrania.module_custom.manager.ShakeDetector
import com.lanrania.module_custom.manager.SoundDetectionManager
import com.lanrania.module_custom.manager.SoundDetector
import com.lanrania.permission.AllowPermissionUseCase
import com.lanrania.permission.data.PermissionParis
import com.rz.lib_user.UserInfoManger
import com.rz.lib_user.ui.vip.VipActivity

class HomeFragment :
    MVVMBaseFragment<BaseViewModel, FragmentHomeLayoutBinding>() {
    private lateinit var audioPlayerManager: AudioPlayerManager
    private lateinit var flashlightManager: FlashlightManager
    private lateinit var settingsManager: SettingsManager
    private lateinit var shakeDetector: ShakeDetector
    private lateinit var soundDetector: SoundDetector
    private lateinit var soundDetectionManager: SoundDetectionManager
    /**
     * Set true only by startDetection, which is reached after both permission callbacks, and set
     * false by stopDetection; onPause puts back its earlier value, so onResume can tell whether a
     * detector was running.
     */
    private var isDetectionActive = false
    /**
     * Stays null until an item is tapped or a complete saved choice is restored; while it is null
     * startSwitch will not turn the switch on and onDetectionTriggered does nothing.
     */
    private var selectedAudio: JiaoShenEntity? = null
    /**
     * 0 selects shake detection and 1 selects sound detection; any other value starts no detector
     * in startDetection and leaves both mode tiles as they were in updateModeUI.
     */
    private var curMode = 0
    /**
     * Non-null only while the looping animation is set on the switch; stopBreathingAnimation uses
     * it to decide whether to clear the switch's animation.
     */
    private var breathingAnimation: android.view.animation.Animation? = null
    /**
     * Whether the switch is on as the user sees it; it turns true before the permissions are
     * asked, so it can be true while isDetectionActive is still false.
     */
    private var checkStart = false

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun createViewBinding(): FragmentHomeLayoutBinding {
        return FragmentHomeLayoutBinding.inflate(layoutInflater)
    }

    /**
     * restoreUserSettings must come after initManagers, because it reads settingsManager, and
     * after initAdapter, because it calls notifyDataSetChanged on the lateinit contentAdapter,
     * which would throw if it were not yet assigned.
     */
    override fun initView(containerView: View) {
        initManagers()
        initAdapter(binding)
        restoreUserSettings()

        binding.ivSwitch.setOnClickListener {
            // Turning off takes effect at once and needs no permission, while turning on runs
            // startSwitch only from the callback of the ad or pay check.
            if (checkStart) {
                // 如果已经在检测状态，则停止并恢复原状
                checkStart = false
                settingsManager.isDetectionEnabled = false
                binding.ivSwitch.setImageResource(R.mipmap.img_ball_hover_unsel)
                stopBreathingAnimation()
                stopDetection()
            } else {
                AdVideoFreeUtils.checkShowAdOrPayDialog(requireActivity(), 3) {
                    startSwitch(binding)
                }
            }
        }
        binding.ivEasyMode.setOnClickListener {
            switchMode(0)
        }
        binding.ivWhistleMode.setOnClickListener {
            switchMode(1)
        }
        initMotivate(binding)
    }

    /**
     * The VIP button is shown only when isShowUser() is true and checkVip() is false. This is
     * decided once when the view is set up and is not checked again in onResume.
     */
    private fun initMotivate(binding: FragmentHomeLayoutBinding) {
        with(AdVideoFreeUtils) { binding.ivVideoAdFree.setBtnAdVideoFree(requireActivity()) }
        binding.ivGoVip.setOnClickListener {
            VipActivity.start(requireActivity())
        }
        if (SwitchConfigUtils.isShowUser()) {
            //显示会员按钮
            if (UserInfoManger.checkVip()) {
                //已经是会员了
                gone(binding.ivGoVip)
            } else {
                visible(binding.ivGoVip)
            }
        } else {
            //不显示会员按钮
            gone(binding.ivGoVip)
        }
    }

    /**
     * Without a selected sound it only shows a toast and leaves the switch off. Otherwise it marks
     * the switch on, saves that, plays the one-shot activation animation and at once starts the
     * permission chain, so the dialogs appear while the animation runs rather than after it. If
     * loading the animation throws, the breathing loop starts directly instead.
     */
    private fun startSwitch(binding: FragmentHomeLayoutBinding) {
        if (selectedAudio == null) {
            Toast.makeText(requireContext(), "请先选择一个声音", Toast.LENGTH_SHORT).show()
            return
        }
        checkStart = true
        settingsManager.isDetectionEnabled = true
        binding.ivSwitch.setImageResource(R.mipmap.img_ball_hover_sel)
        
        // 先播放一次激活动画（一次性动画）
        try {
            val activeAnimation = android.view.animation.AnimationUtils.loadAnimation(
                requireContext(), 
                R.anim.switch_active_animation
            )
            activeAnimation.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
                override fun onAnimationStart(animation: android.view.animation.Animation) {
                }
                
                // The activation animation plays once. Its end hands over to the looping breathing
                // animation, so the two never run on the switch at the same time; a switch turned
                // off meanwhile stays still.
                override fun onAnimationEnd(animation: android.view.animation.Animation) {
                    // 激活动画结束后，开始循环的呼吸动画
                    if (checkStart) startBreathingAnimation()
                }
                
                override fun onAnimationRepeat(animation: android.view.animation.Animation) {
                }
            })
            binding.ivSwitch.startAnimation(activeAnimation)
            LogUtils.d("HomeFragment: 激活动画已启动")
        } catch (e: Exception) {
            LogUtils.e("HomeFragment: 启动激活动画失败", e)
            // 如果激活动画失败，直接启动呼吸动画
            startBreathingAnimation()
        }
        
        startDetectionWithPermission()
    }

    /**
     * Creates a new player, flashlight, shake and sound detector each time it runs;
     * SettingsManager comes from getInstance. The listener is set on the sound detection manager
     * before initDetectors, and the manager's whistle and clap callbacks and the shake callback
     * all lead to onDetectionTriggered.
     */
    private fun initManagers() {
        audioPlayerManager = AudioPlayerManager(requireContext())
        flashlightManager = FlashlightManager(requireContext())
        settingsManager = SettingsManager.getInstance(requireContext())
        shakeDetector = ShakeDetector(requireContext())
        soundDetector = SoundDetector()
        soundDetectionManager = SoundDetectionManager().apply {
            // 默认使用维度分离算法
            setUseSeparateDetectors(true)
            // 启用双重API检测机制
            setUseClapApi2(true)
        
            setOnSoundDetectedListener(object : SoundDetectionManager.OnSoundDetectedListener {
                // Frequency and confidence are only logged here; any whistle or clap the manager
                // reports gets the same response, with no further threshold applied.
                override fun onWhistleDetected(frequency: Double, confidence: Double) {
                    LogUtils.d("检测到口哨声 - 频率: ${frequency}Hz, 置信度: $confidence")
                    onDetectionTriggered()
                }
            
                override fun onClapDetected(confidence: Double) {
                    LogUtils.d("检测到拍手声 - 置信度: $confidence")
                    onDetectionTriggered()
                }
            })
        
            // 初始化检测器
            initDetectors()
            LogUtils.d("HomeFragment: 声音检测管理器初始化完成，当前模式: ${getCurrentMode()}")
        }

        // 设置摇晃检测监听器
        shakeDetector.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake() {
                onDetectionTriggered()
            }
        })
    }

    /**
     * The mode is always restored. Detection is never started here: the checkStart branch only
     * replays the animations, and since the field starts false it runs only if this fragment
     * instance set checkStart earlier.
     */
    private fun restoreUserSettings() {
        // 恢复模式设置
        curMode = settingsManager.currentMode
        updateModeUI(curMode)

        // 如果开关是开启的，恢复动画但不直接启动检测
        // 检测启动需要通过startSwitch方法，包括权限检查
        if (checkStart) {
            // 延迟恢复动画
            binding.ivSwitch.postDelayed({
                // The runnable runs 500 ms later, when the fragment may already be detached or its
                // view gone; requireContext and binding need both to be present.
                if (isAdded && view != null) {
                    // 播放激活动画（一次性动画）
                    val activeAnimation = android.view.animation.AnimationUtils.loadAnimation(
                        requireContext(), 
                        R.anim.switch_active_animation
                    )
                    activeAnimation.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
                        override fun onAnimationStart(animation: android.view.animation.Animation) {
                        }
                        
                        override fun onAnimationEnd(animation: android.view.animation.Animation) {
                            // 激活动画结束后，开始循环的呼吸动画
                            if (checkStart) startBreathingAnimation()
                        }
                        
                        override fun onAnimationRepeat(animation: android.view.animation.Animation) {
                        }
                    })
                    binding.ivSwitch.startAnimation(activeAnimation)
                }
            }, 500) // 延迟500ms恢复动画
        }

        // 恢复选中的音频
        if (settingsManager.hasSelectedAudio()) {
            val audioName = settingsManager.selectedAudioName
            val audioTitle = settingsManager.selectedAudioTitle
            val audioResId = settingsManager.selectedAudioResId
            // A missing name or title, or a resId of -1, counts as no saved choice. The restored
            // entity is a new object, but the grid compares by audioName, so the matching item is
            // still highlighted.
            if (audioName != null && audioTitle != null && audioResId != -1) {
                selectedAudio = JiaoShenEntity(audioResId, audioTitle, audioName)
                contentAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each branch sets both tiles, so exactly one tile looks selected for modes 0 and 1.
     */
    private fun updateModeUI(mode: Int) {
        when (mode) {
            0 -> { // 轻松模式
                binding.ivEasyMode.setImageResource(R.mipmap.image_blue_tile)
                binding.ivWhistleMode.setImageResource(R.mipmap.image_green_tile_unsel)
            }
            1 -> { // 嘘声
                binding.ivEasyMode.setImageResource(R.mipmap.image_blue_tile_unsel)
                binding.ivWhistleMode.setImageResource(R.mipmap.image_green_tile)
            }
        }
    }

    /**
     * Tapping the active mode returns early, so a running detector is not restarted. Example: mode
     * 0 running with the switch on; tapping the whistle tile records wasDetecting as true before
     * stopDetection clears anything, saves mode 1, swaps the tiles and goes through both
     * permission requests before the sound manager starts. With the switch off, only the mode is
     * saved.
     */
    private fun switchMode(mode: Int) {
        if (curMode == mode) return

        // 记录当前检测状态
        val wasDetecting = checkStart && selectedAudio != null

        // 停止当前检测
        stopDetection()

        // 更新模式
        curMode = mode
        settingsManager.currentMode = mode
        updateModeUI(mode)

        // 如果之前正在检测，重新开始 (through the permission flow, as the switch starts it)
        if (wasDetecting) {
            startDetectionWithPermission()
        }
    }



    /**
     * Assigned inside initAdapter's apply block; any use before initAdapter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentAdapter: ViewBindAdapter<JiaoShenEntity, ItemJiaoshengContentLayoutBinding>

    /**
     * Fills the four-column grid from JiaoShenEntity.generateData(). The bind step highlights the
     * item whose audioName matches selectedAudio (alpha 1.0, scale 1.1; others alpha 0.7, scale
     * 1.0). Both branches set all three values, so a recycled view never keeps an old highlight.
     */
    private fun initAdapter(binding: FragmentHomeLayoutBinding) {
        binding.rvContent.addItemDecoration(
            GridSpacingItemDecoration(
                spanCount = 4,
                spacing = 20,
                includeEdge = false
            )
        )

        binding.rvContent.bindAdapter<JiaoShenEntity, ItemJiaoshengContentLayoutBinding>(
            dataDiffCallback = DefaultDiffCallback(),
            adapterConfig = {
                layoutManger = GridLayoutManager(requireContext(), 4)
                onBindView { binding, audioEntity, position ->
                    binding.ivContent.setImageResource(audioEntity.resId)
                    binding.tvName.text = audioEntity.title

                    // 高亮显示选中的音频
                    if (selectedAudio?.audioName == audioEntity.audioName) {
                        binding.root.alpha = 1.0f
                        binding.root.scaleX = 1.1f
                        binding.root.scaleY = 1.1f
                    } else {
                        binding.root.alpha = 0.7f
                        binding.root.scaleX = 1.0f
                        binding.root.scaleY = 1.0f
                    }
                }

                onItemClick { binding, audioEntity, position ->
                    // 停止当前播放
                    audioPlayerManager.stop()
                    // Stopping first keeps a triggered loop, its flashing or an earlier preview
                    // from overlapping the new preview.
                    flashlightManager.stopFlashing()

                    selectedAudio = audioEntity
                    // 保存用户选择
                    settingsManager.saveSelectedAudio(
                        audioEntity.audioName,
                        audioEntity.title,
                        audioEntity.resId
                    )

                    // 刷新列表显示
                    contentAdapter.notifyDataSetChanged()
                    // 使用用户设置的音量
                    val volume = settingsManager.soundVolume / 100f
                    val success =
                        audioPlayerManager.playAudioFromAssetsWithSettings(audioEntity.audioName, volume, 0f)
                    if (!success) {
                        Toast.makeText(requireContext(), "音频文件播放失败", Toast.LENGTH_SHORT).show()
                    }
                    // The half-screen interaction ad is requested only when checkShowAd(1) returns
                    // true, and the current VIP status is passed along with it.
                    if (AdFunClickUtils.checkShowAd(1)) {
                        AdShowHelper.loadHalfInteractionAd(
                            requireActivity(),
                            UserInfoManger.checkVip(),
                            "home_video_half_interaction"
                        )
                    }
                }
            }
        ).apply {
            // 绑定数据
            contentAdapter = this
            contentAdapter.submitList(JiaoShenEntity.generateData())
        }
    }

    /**
     * Start detection with permission check
     */
    private fun startDetectionWithPermission() {
        // 首先检查相机权限（闪光灯需要）
        AllowPermissionUseCase.requestWithPreviewDialog(
            activity = requireActivity(),
            permission = PermissionParis(
                permissionName = "相机权限",
                permissionDesc = "用于控制闪光灯功能，需要访问您的相机权限，如若拒绝，闪光灯功能将无法使用。",
                permissionIcon = com.lanrania.permission.R.drawable.icon_camera,
                permission = listOf(Manifest.permission.CAMERA),
                permissionDescForPermanentRefusal = "相机权限：该功能需要相机权限才可以正常运行，用于控制闪光灯闪烁。"
            ),
        ) {
            // 然后检查麦克风权限（声音检测需要）
            AllowPermissionUseCase.requestWithPreviewDialog(
                activity = requireActivity(),
                permission = PermissionParis(
                    permissionName = "麦克风权限",
                    permissionDesc = "用于声音录取或语音识别,需要访问您的麦克风权限，如若拒绝，将无法使用上述功能。",
                    permissionIcon = R.drawable.icon_microphone,
                    permission = listOf(Manifest.permission.RECORD_AUDIO),
                    permissionDescForPermanentRefusal = "麦克风权限：该功能需要麦克风权限才可以正常运行，用于声音录取或语音识别。"
                ),
            ) {
                // 所有权限都已授权，开始检测
                startDetection()
            }
        }
    }

    /**
     * Start detection based on current mode
     */
    private fun startDetection() {
        // Restarts come from onResume, switchMode and repeated permission callbacks; stopping
        // first means both detectors, a playing loop or flashing are never left running from
        // before. stopDetection clears isDetectionActive, so the flag is set after it.
        stopDetection() // 先停止之前的检测
        isDetectionActive = true

        when (curMode) {
            0 -> { // 轻松模式（摇晃手机）
                shakeDetector.start()
                Toast.makeText(requireContext(), "口袋模式已启动，摇晃手机播放声音", Toast.LENGTH_SHORT).show()
            }

            1 -> { // 嘘声
                LogUtils.d("HomeFragment: 启动拍手口哨模式，使用声音检测管理器")
                soundDetectionManager.startDetection()
                LogUtils.d("HomeFragment: 声音检测管理器已启动 - ${soundDetectionManager.getCurrentMode()}")
                Toast.makeText(requireContext(), "拍手口哨模式已启动，拍手或吹口哨播放声音", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stop all detections
     */
    private fun stopDetection() {
        // Stops both detectors whatever the mode, plus playback and flashing; it leaves checkStart
        // and the switch animation alone.
        isDetectionActive = false
        shakeDetector.stop()
        soundDetectionManager.stopDetection()
        audioPlayerManager.stop()
        flashlightManager.stopFlashing()
    }

    /**
     * Called when detection is triggered
     */
    private fun onDetectionTriggered() {
        // Detection is not stopped here, so later triggers call this again. Each call reads the
        // current settings; with sound off it still starts the loop at volume 0 and duration 0,
        // and that call's result alone decides which toast appears. Example: volume 50 and
        // duration 30 give 0.5f and 30f.
        selectedAudio?.let { audio ->
            LogUtils.d("检测触发，播放音频: ${audio.audioName}")
            
            // 记录日志，但不停止检测，依靠防重复机制避免二次触发
            LogUtils.d("HomeFragment: 检测触发，保持检测状态，通过防重复机制避免二次触发")
            
            // 根据设置播放声音
            val audioPlayed = if (settingsManager.isSoundEnabled) {
                val volume = settingsManager.soundVolume / 100f
                val duration = settingsManager.soundDuration // 获取播放时长
                audioPlayerManager.playAudioFromAssetsLoopWithSettings(audio.audioName, volume, duration.toFloat())
            } else {
                audioPlayerManager.playAudioFromAssetsLoopWithSettings(audio.audioName, 0f, 0f) // 音量为0，时长为0
            }

            // 根据设置启动闪光灯
            if (settingsManager.isFlashlightEnabled && flashlightManager.isFlashlightAvailable()) {
                // 使用用户设置的闪烁间隔
                val interval1 = settingsManager.flashlightInterval1
                val interval2 = settingsManager.flashlightInterval2
                // Flashing needs both the setting and isFlashlightAvailable(); the toast's
                // flashlight suffix below depends only on the setting.
                flashlightManager.startFlashing(interval1, interval2)
            }

            // 显示检测到的反馈，只有在Fragment还存在时才执行
            if (isAdded && !isDetached && view != null) {
                // runOnUiThread puts the toast on the main thread whichever thread delivered the
                // trigger, and the context is checked again because the fragment can detach before
                // the block runs.
                activity?.runOnUiThread {
                    if (context != null) {
                        if (audioPlayed) {
                            var message = "找手机已触发"
                            if (settingsManager.isSoundEnabled) {
                                message += " - 音频"
                            }
                            if (settingsManager.isFlashlightEnabled) {
                                message += " - 闪光灯"
                            }
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "播放失败: ${audio.title}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * 启动呼吸动画（循环动画）
     */
    fun startBreathingAnimation() {
        // 先停止之前的动画
        stopBreathingAnimation()
        
        if (!isAdded || view == null) return
        
        try {
            // 创建呼吸动画（循环播放）
            breathingAnimation = android.view.animation.AnimationUtils.loadAnimation(
                requireContext(), 
                R.anim.switch_breathing_animation
            )
            
            // 启动呼吸动画
            binding.ivSwitch.startAnimation(breathingAnimation)
            LogUtils.d("HomeFragment: 呼吸动画已启动")
            
        } catch (e: Exception) {
            LogUtils.e("HomeFragment: 启动呼吸动画失败", e)
        }
    }
    
    /**
     * 停止呼吸动画
     */
    private fun stopBreathingAnimation() {
        // Acts only while the looping animation is recorded. An activation animation that is still
        // playing is not stored in the field, so it plays to the end and its listener then checks
        // checkStart.
        if (breathingAnimation != null) {
            binding.ivSwitch.clearAnimation()
            breathingAnimation = null
        }
    }


    override fun onResume() {
        super.onResume()
        // Restarts the detection that onPause stopped
        if (selectedAudio != null && isDetectionActive && checkStart) {
            startDetection()
        }
        // 如果checkStart为true，确保呼吸动画正确恢复
        if (checkStart) {
            startBreathingAnimation()
        }
    }

    /**
     * Detectors, playback and flashing stop whenever the fragment leaves the resumed state.
     * Resources and isDetectionActive are kept, so that onResume restarts the detection that ran.
     */
    override fun onPause() {
        super.onPause()
        // 停止检测但不释放资源
        val wasDetectionActive = isDetectionActive
        // stopDetection sets isDetectionActive to false, so the value is saved before the call and
        // put back after it.
        stopDetection()
        isDetectionActive = wasDetectionActive
        // 停止呼吸动画
        stopBreathingAnimation()
    }


    override fun initData() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the detectors first so none of them calls onDetectionTriggered into released
        // objects. The player, flashlight and both sound components are then released; the shake
        // detector is only stopped.
        stopDetection()
        stopBreathingAnimation()
        // 清理资源
        audioPlayerManager.release()
        flashlightManager.release()
        soundDetector.release()
        
        // Release sound detection manager
        soundDetectionManager.release()
    }
}
