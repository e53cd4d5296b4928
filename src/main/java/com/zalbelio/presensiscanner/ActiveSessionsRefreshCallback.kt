/*
 * Ignores the received session list and only asks the activity to show its active-sessions sheet.
 */
package com.zalbelio.presensiscanner

import com.google.gson.JsonObject

class ActiveSessionsRefreshCallback(private val activity: MainActivity) : (List<JsonObject>) -> Unit {
    override fun invoke(sessions: List<JsonObject>) {
        activity.showActiveSessionsBottomSheet()
    }
}
