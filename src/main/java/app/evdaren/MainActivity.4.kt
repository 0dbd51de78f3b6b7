package app.evdaren

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
private fun Rule(modifier: Modifier) {
    Box(
        modifier
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.16f)),
    )
}

private fun Modifier.signInGround(): Modifier = drawBehind {
    // Deep base, then two layered elliptical washes hung high on the screen.
    drawRect(T.deep)
    ellipticalWash(
        centre = Offset(size.width * 0.50f, size.height * 0.40f), radiusX = size.width * 1.2f, radiusY = size.height,
        Pair(0f, Color(0xFF5C0605)), Pair(0.55f, Color(0xFF3A0101)), Pair(1f, Color(0xFF240000)),
    )
    // Its outer stop is transparent, so the first wash still shows around it.
    ellipticalWash(
        centre = Offset(size.width * 0.50f, size.height * 0.26f), radiusX = size.width * 0.78f, radiusY = size.height * 0.52f,
        Pair(0f, Color(0xFFA3160A)), Pair(0.38f, Color(0xFF7D0D06)), Pair(1f, Color.Transparent),
    )
}

/** A radial gradient that squashes into a short ellipse instead of a circle. */
private fun DrawScope.ellipticalWash(
    centre: Offset,
    radiusX: Float,
    radiusY: Float,
    vararg stops: Pair<Float, Color>,
) {
    // Drawing a circle of radius radiusX and scaling y by radiusY/radiusX gives an ellipse radiusX
    // wide and radiusY tall. For example, radiusX 300 and radiusY 150 give a scale of 0.5. The
    // gradient rings squash the same way.
    val scaleY = radiusY / radiusX // squash ring → ellipse, no GPU shader
    // Strict save/restore and a temporary drawing size — a thrown exception
    // must not strand the scale(centre) on the shared draw-scope and move
    // everything after it.
    val heldSize = drawContext.size
    drawContext.canvas.save()
    try {
        // The scale pivots on centre, so the wash stays anchored there and only its vertical
        // extent changes.
        drawContext.transform.scale(1f, scaleY, centre)
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *stops,
                center = centre,
                radius = radiusX,
            ),
            radius = radiusX,
            center = centre,
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = heldSize
    }
}

@Composable
private fun CourtLines(modifier: Modifier) {
    val screen = LocalConfiguration.current
    Canvas(
        modifier
            .fillMaxWidth()
            .height(screen.screenHeightDp.dp * 0.22f) // single lines, faded to transparent
            .alpha(0.22f)
            // Required: BlendMode.DstIn below masks only within this layer,
            // instead of punching the fade-out straight through the content.
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
    ) {
        // Drawn in a reference space and scaled — identical geometry on every screen.
        val w = size.width / 400f
        // The width and height scales are independent, so the court stretches to the canvas rather
        // than keeping the 400×190 proportions.
        val h = size.height / 190f
        val margin = 10f
        val baseY = 190f
        // With the horizon above the top edge, lines converge without meeting. For example, at y =
        // 0 the factor is 40/230 ≈ 0.174, so x = 10 lands at about 167. At baseY, x is unchanged.
        val horizonY = -40f
        val centreX = 200f

        // Pulls x toward the centre as y rises toward the horizon.
        fun receding(x: Float, y: Float): Float =
            centreX + (x - centreX) * (y - horizonY) / (baseY - horizonY)

        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            // The stroke follows the vertical scale only, so line weight tracks the canvas height.
            drawLine(
                color = Color(0xFFFF8A00),
                start = Offset(x1 * w, y1 * h),
                end = Offset(x2 * w, y2 * h),
                strokeWidth = h * 1.5f,
            )
        }

        /** One depth-corrected segment from the base up to the top edge. */
        fun sideline(x: Float) =
            line(receding(x, baseY), baseY, receding(x, 0f), 0f)

        /** A cross-line between the margins, receding the same way. */
        fun across(y: Float) =
            line(receding(margin, y), y, receding(400f - margin, y), y)

        sideline(10f); sideline(390f); sideline(55f); sideline(345f)
        across(186f); across(120f); across(60f); across(22f); across(4f)
        // x = 200 is the centre, which receding leaves fixed, so this line needs no depth
        // correction.
        line(200f, 120f, 200f, 22f); line(200f, 186f, 200f, 176f)

        // Fade: bright up close, dissolving upward.
        drawRect(
            brush = Brush.verticalGradient(
                0.0f to Color.Transparent,
                0.45f to Color.Black,
                1f to Color.Black,
            ),
            blendMode = BlendMode.DstIn,
        )
    }
}
