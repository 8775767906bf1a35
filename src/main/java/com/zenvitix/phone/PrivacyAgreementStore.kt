/*
 * Reads, from the preferences file Flutter's shared_preferences plugin uses, whether the privacy
 * agreement was accepted. A missing key or any exception yields false.
 */
package com.zenvitix.phone

import android.content.Context

object PrivacyAgreementStore {
    private const val PREFERENCES_NAME = "FlutterSharedPreferences"
    private const val AGREEMENT_ACCEPTED_KEY = "flutter.agreement_accepted"

    fun isAgreementAccepted(context: Context): Boolean {
        return runCatching {
            context
                .applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(AGREEMENT_ACCEPTED_KEY, false)
        }.getOrDefault(false)
    }
}
