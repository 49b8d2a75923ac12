/*
 * Feeds a ViewPager with one full-screen item fragment per URL in `items`. Each fragment is built
 * with its URL, the shared scale callback and the owning fragment. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package com.solroro.canvas.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.solroro.canvas.View.Fragment.BaseFragment
import com.solroro.canvas.View.Fragment.FullscreenHorizontalGalleryItemFragment

class FullScreenHorizontalGalleryAdapter(
        val items: ArrayList<String>,
        val parentFragment: BaseFragment,
        fm: FragmentManager
) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Read when each page is created, so it must be set before the pager asks for fragments; pages
     * already built keep the value they were given.
     */
    var scaleListener:  ((Float) -> Unit)?= null

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Fragment {
        val fragment = FullscreenHorizontalGalleryItemFragment.newInstance()
        fragment.url = (items[position])
        fragment.scaleListener = (scaleListener)
        fragment.parentBaseFragment = parentFragment
        return fragment
    }
}
