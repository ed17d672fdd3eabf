package pager

import androidx.viewpager.widget.PagerAdapter

/**
 * The adapter of a [flipboard.flip.FlipView]: PagerAdapter's contract, with the FlipView passed as
 * the container.
 */
abstract class FlipPagerAdapter : PagerAdapter()
