/*
 * Keeps one onboarding-finished flag in the private "ordo_settings" preferences. Reads fall back
 * to false, and writes are dropped, when preferences throw a RuntimeException.
 */
package com.bradelor.ordo.data

import android.content.Context

/** 引导流程状态。 */
object OnboardingState {

    fun isDone(context: Context): Boolean = try {
        context.getSharedPreferences("ordo_settings", Context.MODE_PRIVATE).getBoolean("ordo.onboardingDone", false)
    } catch (e: RuntimeException) {
        false
    }

    fun markDone(context: Context) {
        try {
            context.getSharedPreferences("ordo_settings", Context.MODE_PRIVATE).edit().putBoolean("ordo.onboardingDone", true).apply()
        } catch (e: RuntimeException) {
        }
    }
}
