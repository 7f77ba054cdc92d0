/*
 * Onboarding screen showing a five-slide carousel with a button that opens the sign-up web page.
 * SliderAdapter receives the slide images together with the title and description arrays and
 * drives the ViewPager. The button hands the page's URI to whichever app handles ACTION_VIEW.
 */
package com.allarix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

class SignUpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        // The images are matched to titles and descriptions by position, so all three arrays need
        // the same order.
        val sliderImages = arrayOf(R.drawable.carousel_1, R.drawable.carousel_2,R.drawable.carousel_3,R.drawable.carousel_4,R.drawable.carousel_5)
        val sliderTitles = resources.getStringArray(R.array.titles)
        val sliderDescriptions = resources.getStringArray(R.array.descriptions)

        // The application context, not the activity, is passed to the adapter.
        val sliderAdapter = SliderAdapter(applicationContext,sliderImages,sliderTitles,sliderDescriptions)
        val slider = findViewById<ViewPager>(R.id.slider)

        slider.setAdapter(sliderAdapter)

        val btn = findViewById<Button>(R.id.btnSignUp)
        btn.setOnClickListener {
            val url = "https://www.signup-site.example"
            // ACTION_VIEW with a web URI lets the system choose the app that opens the page.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
    }
}
