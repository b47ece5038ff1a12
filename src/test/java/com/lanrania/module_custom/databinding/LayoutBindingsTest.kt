/*
 * Inflates the cursom and pat layouts through their generated view bindings under Robolectric. It
 * checks that each bound view sits directly under the view the test expects. A layout edit that
 * drops, renames or re-parents one of these views fails here.
 */
package com.lanrania.module_custom.databinding

import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutBindingsTest {

    @Test
    fun cursomAndPatLayouts_inflateWithEveryViewTheirBindingsFind() {
        // A fully set-up FragmentActivity provides the context the inflater works from, and both
        // bindings share this one inflater.
        val inflater = LayoutInflater.from(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        val cursom = FragmentCursomLayoutBinding.inflate(inflater)
        assertEquals(cursom.soundCard, cursom.seekBarVolume.parent)
        assertEquals(cursom.flashlightButtons, cursom.btnFlashlightApply.parent)
        val pat = FragmentPatLayoutBinding.inflate(inflater)
        assertEquals(pat.root, pat.rvContent.parent)
    }
}
