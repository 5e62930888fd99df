/*
 * Builds the pages of a ViewPager, one per WhatsNewInfo in the list, filling each page's title,
 * description and logo from the entry at its position. instantiateItem inflates the page, adds it
 * to the container and returns the page view itself as the key. isViewFromObject and destroyItem
 * rely on that key being the same view, so returning anything else from instantiateItem would
 * break page matching and removal.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

class WhatsNewPagerAdapter(private val mContext: Context, private val mListDataProvider: List<WhatsNewInfo>) : PagerAdapter() {
    /**
     * These fields are rebound on every instantiateItem call, so they only ever point at the views
     * of the page built last.
     */
    private lateinit var mTitle: TextView
    private lateinit var mDesc: TextView
    private lateinit var mLogo: ImageView

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mContext)
        val layout = inflater.inflate(R.layout.whats_new_content, collection, false) as ViewGroup
        layout.apply {
            mTitle = findViewById(R.id.whats_new_title)
            mDesc = findViewById(R.id.whats_new_info)
            mLogo = findViewById(R.id.whats_new_logo)
        }

        mTitle.text = mListDataProvider[position].title

        // Entries flagged for hyperlinks get LinkMovementMethod so links in the HTML text respond
        // to taps; other entries show their text as plain text.
        if (mListDataProvider[position].isHaveHyperLinkContent) {
            mDesc.movementMethod = LinkMovementMethod.getInstance()
            AndroidUtils.setHtml(mDesc, mListDataProvider[position].info)
        } else {
            mDesc.text = mListDataProvider[position].info
        }

        mLogo.setImageDrawable(
            AndroidUtils.getDrawable(
                mContext,
                mListDataProvider[position].logo,
                "instantiateItem/mListDataProvider[position].logo"
            )
        )
        mLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        collection.addView(layout)

        // Both text colours contrast with the whats_new_background colour, which is recomputed on
        // each call.
        mTitle.setTextColor(invBackgroundColor())
        mDesc.setTextColor(invBackgroundColor())
        return layout
    }

    override fun getCount(): Int {
        return mListDataProvider.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        // The cast works because instantiateItem returned the inflated layout as the key.
        collection.removeView(view as View)
    }

    fun invBackgroundColor(): Int {
        val scrollBack = mContext.getColor(R.color.whats_new_background)
        return Coloring.getContrastColor(scrollBack)
    }
}
