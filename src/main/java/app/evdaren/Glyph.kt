/*
 * Builds each icon as a lambda that adds shapes to a Path in a 24 by 24 unit space, and a renderer
 * runs that lambda on a Path to get the outline. Most entries are open strokes made from moveTo
 * and lineTo segments, with ovals, rounded rects and arcs for the curves. Each moveTo starts a
 * separate stroke, so one glyph can hold several disconnected lines. PAUSE, PLAY and STOP build
 * closed shapes instead, and filled is true for just those three so they can be filled rather than
 * stroked.
 */
package app.evdaren

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path

/**
 * The app's icon set, each drawn as a path on a 24 by 24 grid.
 */
enum class Glyph(val path: Path.() -> Unit) {
    CLOCK({
        addOval(Rect(4f, 5f, 20f, 21f))
        moveTo(12f, 9f); lineTo(12f, 13f); lineTo(14.5f, 15f)
        moveTo(9f, 2f); lineTo(15f, 2f)
    }),
    CALENDAR({
        addRoundRect(RoundRect(Rect(3f, 5f, 21f, 21f), CornerRadius(2f, 2f)))
        moveTo(3f, 10f); lineTo(21f, 10f)
        moveTo(8f, 3f); lineTo(8f, 7f)
        moveTo(16f, 3f); lineTo(16f, 7f)
    }),
    TROPHY({
        // Base, stem, then the bowl: two sides and a rim.
        moveTo(8f, 21f); lineTo(16f, 21f)
        moveTo(12f, 17f); lineTo(12f, 21f)
        moveTo(6f, 4f); lineTo(18f, 4f)
        // The box 6..18 by 2..14 is a circle of radius 6 centred at (12, 8). Starting at 0 degrees
        // and sweeping 180 runs from (18, 8) down through (12, 14) to (6, 8). false joins the arc
        // to the current point instead of starting a new stroke.
        lineTo(18f, 8f); arcTo(Rect(6f, 2f, 18f, 14f), 0f, 180f, false)
        lineTo(6f, 4f)
    }),
    SEARCH({
        addOval(Rect(4f, 4f, 18f, 18f))
        moveTo(16.5f, 16.5f); lineTo(21f, 21f)
    }),
    MENU({
        moveTo(3f, 6f); lineTo(21f, 6f)
        moveTo(3f, 12f); lineTo(21f, 12f)
        moveTo(3f, 18f); lineTo(21f, 18f)
    }),
    PLUS({
        moveTo(12f, 5f); lineTo(12f, 19f)
        moveTo(5f, 12f); lineTo(19f, 12f)
    }),
    CHECK({
        moveTo(3f, 12f); lineTo(9f, 18f); lineTo(21f, 5f)
    }),
    SETUP({
        addOval(Rect(8.8f, 8.8f, 15.2f, 15.2f))
        moveTo(12f, 2.5f); lineTo(12f, 5.1f)
        moveTo(12f, 18.9f); lineTo(12f, 21.5f)
        moveTo(2.5f, 12f); lineTo(5.1f, 12f)
        moveTo(18.9f, 12f); lineTo(21.5f, 12f)
    }),
    SHUFFLE({
        moveTo(3f, 6f); lineTo(8f, 6f); lineTo(16f, 18f); lineTo(21f, 18f)
        moveTo(3f, 18f); lineTo(8f, 18f); lineTo(16f, 6f); lineTo(21f, 6f)
    }),
    BARS({
        moveTo(4.5f, 20f); lineTo(4.5f, 11f)
        moveTo(12f, 20f); lineTo(12f, 4.5f)
        moveTo(19.5f, 20f); lineTo(19.5f, 13.5f)
    }),
    PERSON({
        // An outlined head over rounded shoulders.
        addOval(Rect(8f, 3f, 16f, 11f))
        moveTo(4f, 21f); lineTo(4f, 19f)
        arcTo(Rect(4f, 11f, 12f, 19f), 180f, 90f, false)
        lineTo(16f, 15f)
        arcTo(Rect(12f, 11f, 20f, 19f), 270f, 90f, false)
        lineTo(20f, 21f)
    }),
    PERSON_PLUS({
        // A head and shoulders with a plus beside them.
        addOval(Rect(5f, 3f, 13f, 11f))
        moveTo(2f, 21f); lineTo(2f, 19f)
        arcTo(Rect(2f, 11f, 10f, 19f), 180f, 90f, false)
        lineTo(12f, 15f)
        arcTo(Rect(8f, 11f, 16f, 19f), 270f, 90f, false)
        lineTo(16f, 21f)
        moveTo(19f, 8f); lineTo(19f, 14f)
        moveTo(22f, 11f); lineTo(16f, 11f)
    }),
    SIGN_OUT({
        // A door frame with an arrow leaving through it.
        moveTo(15f, 21f); lineTo(19f, 21f)
        // Negative sweeps run counterclockwise, so these corners turn the opposite way from the
        // arcs in PERSON.
        arcTo(Rect(17f, 17f, 21f, 21f), 90f, -90f, false)
        lineTo(21f, 5f)
        arcTo(Rect(17f, 3f, 21f, 7f), 0f, -90f, false)
        lineTo(15f, 3f)
        moveTo(8f, 17f); lineTo(3f, 12f); lineTo(8f, 7f)
        moveTo(3f, 12f); lineTo(15f, 12f)
    }),
    PAUSE({ addRect(Rect(6f, 4f, 10f, 20f)); addRect(Rect(14f, 4f, 18f, 20f)) }),
    /**
     * close() joins the last point back to (7, 4.2), which gives the closed triangle that a fill
     * needs.
     */
    PLAY({ moveTo(7f, 4.2f); lineTo(20f, 12f); lineTo(7f, 19.8f); close() }),
    STOP({ addRoundRect(RoundRect(Rect(5f, 5f, 19f, 19f), CornerRadius(2f, 2f))) }),
    ;

    /** Whether the path is a fill rather than a stroke. */
    val filled: Boolean get() = this == PAUSE || this == PLAY || this == STOP
}
