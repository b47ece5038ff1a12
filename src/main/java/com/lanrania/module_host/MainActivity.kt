/*
 * Hosts HomeFragment over the whole content area.
 */
package com.lanrania.module_host

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lanrania.module_custom.ui.HomeFragment

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the fragment manager restores HomeFragment by itself, so adding it again
        // here would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, HomeFragment())
                .commit()
        }
    }
}
