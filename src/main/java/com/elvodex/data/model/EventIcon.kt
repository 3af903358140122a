/*
 * Lists the icon choices, each with a fixed display string that list rows and widget icons show.
 */
package com.elvodex.data.model

enum class EventIcon(private val emoji: String) {
    STAR("\u2b50"),
    CAKE("\ud83c\udf82"),
    GIFT("\ud83c\udf81"),
    HEART("\u2764\ufe0f"),
    TRAVEL("\u2708\ufe0f"),
    WORK("\ud83d\udcbc");

    companion object {
        fun getDisplayName(icon: EventIcon): String = icon.emoji
    }
}
