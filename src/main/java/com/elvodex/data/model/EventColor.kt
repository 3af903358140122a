/*
 * Lists the colour choices, shown in this order by the form's spinner.
 */
package com.elvodex.data.model

enum class EventColor {
    BLUE,
    GREEN,
    ORANGE,
    PURPLE,
    RED
}
