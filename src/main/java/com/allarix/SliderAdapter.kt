/*
 * Supplies ViewPager pages from three parallel arrays, with the page count taken from images.
 * instantiateItem inflates slider_item, fills its image, title and description from the same
 * position, and adds the view to the container. The returned view is itself the page key, so
 * isViewFromObject compares the view with it and destroyItem removes that same view.
 */
package com.allarix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

class SliderAdapter(var context: Context, var images: Array<Int>, var titles: Array<String>, var descriptions: Array<String>) : PagerAdapter() {
    lateinit var inflater : LayoutInflater

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj as ConstraintLayout
    }

    override fun getCount(): Int {

        // titles and descriptions need at least as many entries as images, because every position
        // indexes all three arrays.
        return images.size

    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.slider_item, container, false)

        var imageView : ImageView
        var typeView: TextView
        var descriptionView : TextView

        imageView = view.findViewById(R.id.imageView)
        typeView = view.findViewById(R.id.typeTitle)
        descriptionView  = view.findViewById(R.id.description)


        // The image is set as the view's background, not as its image source.
        imageView.setBackgroundResource(images[position])
        typeView.text = titles[position]
        descriptionView.text = descriptions[position]

        // APPEND OUR VIEW TOO OUR ROOT VIEW
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
       container.removeView(obj as ConstraintLayout)
    }

}
