/*
 * Checks app start-up under Robolectric. The application must be MyApplication and have working
 * time-zone data. SplashActivity must route by the stored token, to SignInActivity without one and
 * to MainActivity with one, finishing itself either way.
 */
package com.allarix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun splashOpens(): Pair<SplashActivity, String?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return splash to shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun applicationLoadsZonesAndSplashOpensSignInOrMain() {
        assertTrue(app is MyApplication)
        // ZoneId.of throws when no zone rules are loaded; 12:00 UTC becomes 9:00 in Buenos Aires
        // at UTC-3.
        val local = LocalDateTime.of(2026, 12, 17, 12, 0).atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(ZoneId.of("America/Argentina/Buenos_Aires"))
        assertEquals(9, local.hour)

        val (first, signIn) = splashOpens()
        assertEquals(SignInActivity::class.java.name, signIn)
        assertTrue(first.isFinishing)

        // commit writes synchronously, so the next splash already sees the token.
        prefs().edit().putString(app.getString(R.string.preference_token_key), "t").commit()
        val (second, main) = splashOpens()
        assertEquals(MainActivity::class.java.name, main)
        assertTrue(second.isFinishing)
    }
}
