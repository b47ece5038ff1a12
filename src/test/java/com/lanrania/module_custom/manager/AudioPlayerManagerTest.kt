/*
 * Checks AudioPlayerManager's asset playback through Robolectric's ShadowMediaPlayer. A create
 * listener captures every player the manager makes, so the test can read each player's state and
 * volume from its shadow. Plays are followed to three ends: a set duration, a natural completion
 * and a player error, with a missing asset failing up front.
 */
package com.lanrania.module_custom.manager

import android.media.MediaPlayer
import com.lanrania.testing.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AudioPlayerManagerTest {
    private val players = mutableListOf<MediaPlayer>()
    private val manager = AudioPlayerManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Device.acceptMedia()
        // Collects players in creation order, so players.last() is always the newest play.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @Test
    fun playAsset_startsAtTheVolume_aDurationStopsIt_aMissingAssetFails() {
        // The arguments are the asset, volume 0.3 and duration 1.5 s. The volume must reach both
        // channels of the started player.
        assertTrue(manager.playAudioFromAssetsLoopWithSettings("mao.mp3", 0.3f, 1.5f))
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertEquals(0.3f, shadowOf(player).leftVolume)
        assertEquals(0.3f, shadowOf(player).rightVolume)
        // At 1400 ms the play is still inside its 1.5 s and must be playing. After 200 ms more,
        // 1600 ms has passed, so it must have stopped and been released to END.
        Device.idle(1400)
        assertTrue(player.isPlaying)
        Device.idle(200)
        assertFalse(player.isPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)

        // An asset with no file returns false and leaves the manager not playing.
        assertFalse(manager.playAudioFromAssets("missing.mp3"))
        assertFalse(manager.isPlaying())
    }

    @Test
    fun completion_restartsALoopingPlay_andCompletionOrAnErrorEndsAPlayOnce() {
        manager.playAudioFromAssetsLoop("gou.mp3")
        val looping = players.last()
        // The shadow is set to PLAYBACK_COMPLETED before the listener fires, as for a track that
        // really finished. The looping play answers by starting the same player again.
        shadowOf(looping).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
        shadowOf(looping).invokeCompletionListener()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(looping).state)
        assertTrue(manager.isLooping())

        manager.playAudioFromAssets("gou.mp3")
        // Starting a play-once releases the earlier looping player, so only one player is live at
        // a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(looping).state)
        val once = players.last()
        assertTrue(manager.isPlaying())
        // After 700 ms of Robolectric time the play-once has completed on its own, and both the
        // manager and the player report not playing.
        Device.idle(700)
        assertFalse(manager.isPlaying())
        assertFalse(once.isPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(once).state)

        manager.playAudioFromAssets("gou.mp3")
        // An error callback with what 1 (MEDIA_ERROR_UNKNOWN) and extra 0 also releases the player
        // and clears the manager's playing flag.
        shadowOf(players.last()).invokeErrorListener(1, 0)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        assertFalse(manager.isPlaying())
    }
}
