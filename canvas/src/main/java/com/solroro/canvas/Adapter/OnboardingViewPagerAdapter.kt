/*
 * Supplies one onboarding slide fragment for each string in items, built on demand by position,
 * and moves only the current page's fragment to the resumed state.
 */
package com.solroro.canvas.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.solroro.canvas.View.Fragment.OnboardingSlideFragment

class OnboardingViewPagerAdapter(fm: FragmentManager, var items: ArrayList<String>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return OnboardingSlideFragment.newInstance(items.get(position))
    }

    override fun getCount(): Int = items.size
}
