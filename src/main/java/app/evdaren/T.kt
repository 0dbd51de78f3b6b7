package app.evdaren

import androidx.compose.ui.graphics.Color

/** App color palette. */
object T {
    val bg = Color(0xFFF2F2F7)       // app background
    val card = Color(0xFFFFFFFF)     // card surface
    val tint = Color(0xFFEC3013)
    val ink = Color(0xFF000000)      // headline / primary text
    /**
     * The top byte is alpha, so 0x99 is 60% opacity. mute and hair reuse this grey at lower alpha.
     */
    val dim = Color(0x993C3C43)      // body copy
    val mute = Color(0x663C3C43)     // eyebrows, captions
    val hair = Color(0x4A3C3C43)     // hairline border
    val chev = Color(0xFFC7C7CC)     // chevron
    val fill = Color(0x1F787880)     // soft filled surface
    val danger = Color(0xFFAE1800)   // destructive confirm
    val delete = Color(0xFFFF3B30)
    val bar = Color(0xF0F9F9F9)      // nav/tab bar
    val deep = Color(0xFF3B0000)
    val gold = Color(0xFFFDC300)     // medal gold
    val flame = Color(0xFFFF2A00)
}
