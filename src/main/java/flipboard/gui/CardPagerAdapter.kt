/*
 * Builds each ViewPager page on demand. instantiateItem inflates a card, fills its title and
 * image, sets a click that opens the section through SectionNavigator, and adds the card to the
 * container. destroyItem removes that same view. isViewFromObject compares by identity because the
 * page key is the view itself.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.util.ImageLoader

/**
 * One card per section: its image and title; a tap opens the section.
 */
class CardPagerAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {
    override fun getCount(): Int = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        // attachToRoot is false so the view is not added twice; it is added explicitly below, as
        // PagerAdapter expects instantiateItem to do.
        val card = LayoutInflater.from(context).inflate(R.layout.card_pager_item, container, false)
        card.findViewById<TextView>(R.id.card_title).text = section.title
        ImageLoader.with(context).load(section.image).into(card.findViewById<ImageView>(R.id.card_image))
        card.setOnClickListener {
            SectionNavigator.forSectionId(section.remoteid, section.title, section.description, section.service, section.image?.bestUrl)
                .start(context, "carousel")
        }
        container.addView(card)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
