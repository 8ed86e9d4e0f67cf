/*
 * Pages a fixed list of fragments, titled from a parallel list by the same index.
 */
package com.renlebex.hd100.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class FragmentAdapter(fm: FragmentManager, private val mFragments: List<Fragment>, private val mTitles: List<String>) : FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
        return mFragments.size
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // mTitles must hold at least as many entries as mFragments, or a title lookup throws
        // IndexOutOfBoundsException.
        return mTitles[position]
    }
}
