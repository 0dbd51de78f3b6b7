package app.evdaren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ── Enter button ──────────────────────────────────────────────────────────── */

@Composable
private fun EnterButton(
    ready: Boolean,
    busy: Boolean,
    onEnter: () -> Unit,
) {
    // Not-ready stops keep the same hues at reduced alpha (0x4D is 77/255, about 30%), so the
    // disabled look still reads as amber.
    val amber =
        if (ready) {
            arrayOf(
                0.0f to Color(0xFFFDC300),
                0.38f to Color(0xFFFDC300),
                0.74f to Color(0xFFFF9500),
                1f to Color(0xFFFF4B00),
            )
        } else {
            arrayOf(
                0.0f to Color(0x4DFDC300),
                0.38f to Color(0x4DFDC300),
                0.74f to Color(0x47FF9500),
                1f to Color(0x42FF4B00),
            )
        }
    // The button is clickable whatever ready or busy are, so onEnter has to cope with being called
    // in either state.
    Box(
        modifier =
            Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .drawBehind {
                    // The diagonal runs from the top-left to the bottom-right corner.
                    drawRect(Brush.linearGradient(*amber, start = Offset.Zero, end = Offset(size.width, size.height)))
                    // Blob sizes scale with width: at 300px wide, this radius is 108px.
                    blob(Offset(size.width * 0.30f, size.height * 0.40f), size.width * 0.36f, Color(if (ready) 0x1C000000 else 0x1F000000))
                    blob(Offset(size.width * 0.68f, size.height * 0.60f), size.width * 0.39f, Color(if (ready) 0x4DC62200 else 0x38C62200))
                }.clickable(onClick = onEnter),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (busy) "Checking…" else "Enter",
            color = if (ready) T.deep else T.deep.copy(alpha = 0.5f),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = brand,
        )
    }
}

// Soft radial highlight fading out to transparent at 82% of the radius.
private fun DrawScope.blob(
    centre: Offset,
    radius: Float,
    colour: Color,
) = drawCircle(
    Brush.radialGradient(
        0.0f to colour,
        0.32f to colour.copy(alpha = colour.alpha * 0.5f),
        0.58f to colour.copy(alpha = colour.alpha * 0.15f),
        0.82f to Color.Transparent,
        center = centre,
        radius = radius,
    ),
    radius,
    centre,
)
