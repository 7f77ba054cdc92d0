/*
 * Loads ThreeTen time-zone data at startup, before alert times are converted.
 */
package com.allarix

import android.app.Application
import com.jakewharton.threetenabp.AndroidThreeTen

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
    }

}
