/*
 * Plays audio files from the app's assets through one MediaPlayer at a time, optionally looping,
 * at a set volume, or cut off after a set number of seconds. All public play calls funnel into one
 * private method, which first stops any current player and then builds a new one. The manager's
 * own flags, a pending main-thread timeout and the player are shared between that method and
 * stop(), which tears all three down.
 */
package com.lanrania.module_custom.manager

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils

class AudioPlayerManager(private val context: Context) {

    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var isLooping = false
    private var durationRunnable: Runnable? = null
    private var isPlaying = false

    /**
     * 播放完整音频文件
     */
    fun playAudioFromAssets(audioFileName: String): Boolean {
        return playAudioFromAssets(audioFileName, false, 1.0f, 0f)
    }

    /**
     * 播放循环音频文件
     */
    fun playAudioFromAssetsLoop(audioFileName: String): Boolean {
        return playAudioFromAssets(audioFileName, true, 1.0f, 0f)
    }

    fun playAudioFromAssetsWithSettings(
        audioFileName: String,
        volume: Float,
        duration: Float
    ): Boolean {
        return playAudioFromAssets(audioFileName, false, volume, duration)
    }

    fun playAudioFromAssetsLoopWithSettings(
        audioFileName: String,
        volume: Float,
        duration: Float
    ): Boolean {
        return playAudioFromAssets(audioFileName, true, volume, duration)
    }

    /**
     * 核心播放方法，支持循环和时长控制
     */
    private fun playAudioFromAssets(
        audioFileName: String,
        loop: Boolean,
        volume: Float,
        duration: Float
    ): Boolean {
        return try {
            // Stopping first releases any earlier player and cancels its timeout, so a new call
            // replaces the old sound instead of overlapping it.
            stop()

            mediaPlayer = MediaPlayer()

            // If the asset can't be opened, the catch below calls stop(), which releases the
            // player just created.
            val afd = context.assets.openFd(audioFileName)

            mediaPlayer?.apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The player has already taken the descriptor by this point, so closing it here
                // does not end playback.
                afd.close()

                // Inside apply this name resolves to the player's own looping property, not the
                // manager's flag.
                isLooping = loop
                setVolume(volume, volume)
                prepare()
                start()
                // Inside apply, an unqualified isPlaying or stop() is the player's own, so the
                // manager's flags and stop need the explicit label.
                this@AudioPlayerManager.isPlaying = true
                this@AudioPlayerManager.isLooping = loop

                if (duration > 0) {
                    // 到达指定时长后停止播放器
                    durationRunnable = Runnable {
                        // This reads the player's isPlaying, since apply's receiver is innermost.
                        if (isPlaying) {
                            this@AudioPlayerManager.stop()
                        }
                    }
                    handler.postDelayed(durationRunnable!!, (duration * 1000).toLong())
                }

                if (loop) {
                    setOnCompletionListener {
                        if (isLooping && this@AudioPlayerManager.mediaPlayer != null) {
                            try {
                                seekTo(0)
                                start()
                            } catch (e: Exception) {
                                LogUtils.e("Error restarting loop: ${e.message}")
                                this@AudioPlayerManager.stop()
                            }
                        } else {
                            this@AudioPlayerManager.stop()
                        }
                    }
                } else {
                    setOnCompletionListener {
                        this@AudioPlayerManager.stop()
                    }
                }

                // Returning true marks the error as handled, after the player has been released.
                setOnErrorListener { _, what, extra ->
                    LogUtils.e("MediaPlayer error: what=$what, extra=$extra")
                    this@AudioPlayerManager.stop()
                    true
                }
            }

            LogUtils.d("Playing audio: $audioFileName, loop: $loop")
            true
        } catch (e: Exception) {
            LogUtils.e("Error playing audio: ${e.message}")
            stop()
            false
        }
    }

    /**
     * 停止播放（支持循环和时长控制）
     */
    fun stop() {
        try {
            isLooping = false
            // The timeout is cancelled before release so it cannot later reach a released player.
            durationRunnable?.let { handler.removeCallbacks(it) }
            durationRunnable = null

            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
            mediaPlayer = null
            isPlaying = false
        } catch (e: Exception) {
            LogUtils.e("Error stopping audio: ${e.message}")
        }
    }

    /**
     * 检查是否正在播放
     */
    fun isPlaying(): Boolean {
        // Both the manager's flag and the live player must agree, so this is false once the player
        // is gone.
        return isPlaying && mediaPlayer?.isPlaying == true
    }

    /**
     * 如果音频在播放中且为循环模式，返回 true
     */
    fun isLooping(): Boolean {
        // Looping only counts while audio is actually playing.
        return isLooping && isPlaying()
    }

    /**
     * 释放资源
     */
    fun release() {
        // Releasing is the same teardown as stopping, and a later play call can create a fresh
        // player.
        stop()
    }
}
