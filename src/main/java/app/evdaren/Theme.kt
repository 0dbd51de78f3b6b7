/*
 * Provides the shared look of the app's screens: text styles, a Material 3 light colour scheme,
 * and small composables that screens put together. CardGroup holds rows split by Sep under a
 * GroupHeading, AddRow draws its plus through GlyphIcon, and SwipeRow wraps a row so that a
 * leftward drag shows a Delete button behind it. Vector shapes are drawn in drawBehind, so their
 * dp sizes are turned into pixels with LocalDensity at draw time. SwipeRow is the only part that
 * keeps state: it holds the live drag offset itself and reports open or closed back to its caller
 * through onOpenChange.
 */
package app.evdaren

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The two input styles share a 17 sp size; FieldBox and TrailingField pick one of them through
 * their mono flag.
 */
val Body: TextStyle = TextStyle(fontSize = 17.sp, letterSpacing = (-0.4).sp)
val Mono: TextStyle = TextStyle(fontSize = 17.sp, fontFamily = FontFamily.Monospace)

/**
 * Each Poppins file is tied to its weight, so text asking for Normal or SemiBold from this family
 * gets the matching font resource.
 */
val Brand: FontFamily = FontFamily(
    Font(R.font.poppins_regular, FontWeight.Normal),
    Font(R.font.poppins_semibold, FontWeight.SemiBold),
)

@Composable
fun EvdarenTheme(content: @Composable () -> Unit) {
    // Several roles share one value: background, surfaceVariant and surfaceContainer all take
    // T.bg, while surface, surfaceContainerHigh and onPrimary all take T.card. Material components
    // that pick either container level therefore get the same fills as the screen background or
    // CardGroup.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = T.tint,
            onPrimary = T.card,
            background = T.bg,
            onBackground = T.ink,
            surface = T.card,
            onSurface = T.ink,
            surfaceVariant = T.bg,
            onSurfaceVariant = T.dim,
            error = T.danger,
            outline = T.chev,
            outlineVariant = T.hair,
            surfaceContainer = T.bg,
            surfaceContainerHigh = T.card,
        ),
        content = content,
    )
}

@Composable
fun CardGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before background, so the rounded fill is inset 16 dp from each side. The clip
    // comes after it, so children drawn inside, such as a SwipeRow's red strip or press ripples,
    // are cut off at the 10 dp corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(T.card, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp)),
        content = content,
    )
}

@Composable
fun Sep() {
    // Padding comes before the fill, so the 0.5 dp line stops 16 dp short of each card edge and
    // the inset part stays clear.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(0.5.dp)
            .background(T.hair),
    )
}

@Composable
fun GroupHeading(text: String, first: Boolean = false) {
    // The 32 dp side padding is the card's 16 dp outer inset plus 16 dp inside it. Setting first
    // drops the top gap from 22 dp to 6 dp for the topmost group.
    Text(
        text = text.uppercase(),
        color = T.dim,
        fontSize = 13.sp,
        letterSpacing = 0.78.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 32.dp,
                top = if (first) 6.dp else 22.dp,
                end = 32.dp,
                bottom = 6.dp,
            ),
    )
}

@Composable
fun Chevron(
    modifier: Modifier = Modifier,
    color: Color = T.chev,
    visible: Boolean = true,
    back: Boolean = false,
) {
    val density = LocalDensity.current
    Box(
        modifier
            .width(8.dp)
            .height(14.dp)
            .drawBehind {
                // When visible is false, the 8 by 14 dp box still takes up layout space and only
                // the drawing is skipped, so rows with and without a chevron line up.
                if (!visible) return@drawBehind
                // Every point is inset by half the stroke width so the round caps stay inside the
                // box. At density 2, sw is 4 px in a 16 by 28 px box, and the path runs (2,2) to
                // (14,14) to (2,26).
                val sw = with(density) { 2.dp.toPx() }
                // With back set, the shape is turned 180 degrees about the box centre so it points
                // left.
                withTransform({ rotate(if (back) 180f else 0f, Offset(size.width / 2f, size.height / 2f)) }) {
                    val path = Path().apply {
                        moveTo(sw / 2f, sw / 2f)
                        lineTo(size.width - sw / 2f, size.height / 2f)
                        lineTo(sw / 2f, size.height - sw / 2f)
                    }
                    drawPath(path, color, style = Stroke(width = sw, cap = StrokeCap.Round))
                }
            },
    )
}

@Composable
fun ChevronDown(modifier: Modifier = Modifier, flipped: Boolean = false) {
    // rot is read only inside drawBehind, so each animation frame between 0 and 180 degrees
    // redraws the arrow without recomposing the Box.
    val rot by animateFloatAsState(if (flipped) 180f else 0f, label = "chevron")
    val density = LocalDensity.current
    Box(
        modifier
            .width(13.dp)
            .height(8.dp)
            .drawBehind {
                val sw = with(density) { 2.dp.toPx() }
                withTransform({ rotate(rot, Offset(size.width / 2f, size.height / 2f)) }) {
                    val path = Path().apply {
                        // The path is a V pointing down: from the top-left inset, to the bottom
                        // centre, to the top-right inset.
                        moveTo(sw / 2f, sw / 2f)
                        lineTo(size.width / 2f, size.height - sw / 2f)
                        lineTo(size.width - sw / 2f, sw / 2f)
                    }
                    drawPath(path, T.chev, style = Stroke(width = sw, cap = StrokeCap.Round))
                }
            },
    )
}

@Composable
fun GlyphIcon(glyph: Glyph, modifier: Modifier = Modifier, color: Color = T.dim, size: Int = 20, stroke: Float = 2.0f) {
    Box(
        modifier
            .width(size.dp)
            .height(size.dp)
            .drawBehind {
                // Glyph paths use a 24-unit grid, and the scale maps that grid onto the box. At
                // size 17 and density 2 the box is 34 px, giving a factor of about 1.42. The
                // stroke is scaled too, so stroke is in grid units: 2.4 draws about 3.4 px.
                withTransform({ scale(this.size.minDimension / 24f, this.size.minDimension / 24f, Offset.Zero) }) {
                    val path = Path()
                    // glyph.path adds its outline to the empty path, and glyph.filled picks
                    // between a solid fill and a round-jointed stroke.
                    glyph.path(path)
                    drawPath(
                        path,
                        color,
                        style = if (glyph.filled) Fill else Stroke(
                            stroke,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            },
    )
}

@Composable
fun SwipeRow(enabled: Boolean, open: Boolean, onOpenChange: (Boolean) -> Unit, onDelete: () -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // reveal is the 88 dp width of DeleteBehind, so a fully open row shows exactly the button.
    val reveal = with(density) { 88.dp.toPx() }
    val openAt = with(density) { 40.dp.toPx() }
    val closeAt = with(density) { 20.dp.toPx() }
    var drag by remember { mutableFloatStateOf(0f) }
    val base by animateFloatAsState(
        targetValue = if (open) -reveal else 0f,
        animationSpec = spring(dampingRatio = 0.86f, stiffness = 900f),
        label = "swipe",
    )
    // base springs between 0 and -reveal as open changes, and drag adds the live finger offset on
    // top. Clamping stops the row from moving right of rest or past the button. For example, with
    // the row open (-88 dp) and a 30 dp drag right, tx is -58 dp.
    val tx = (base + drag).coerceIn(-reveal, 0f)
    Box(
        Modifier
            .fillMaxWidth()
            .clipToBounds()
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                detectHorizontalDragGestures(
                    onDragEnd = {
                        // Past the thresholds the row snaps open or closed; otherwise it returns to its state.
                        val dragged = drag
                        drag = 0f
                        if (dragged < -openAt) onOpenChange(true) else if (dragged > closeAt) onOpenChange(false)
                    },
                    onDragCancel = { drag = 0f },
                    onHorizontalDrag = { change, dd ->
                        change.consume()
                        drag += dd
                    },
                )
            },
    ) {
        // The button is composed first, so the content paints over it. It takes clicks only while
        // the row is shifted left, so a closed row can never trigger onDelete.
        DeleteBehind(tx < 0f, onDelete)
        // The lambda offset is applied at placement time, and the opaque card fill hides the red
        // strip wherever the row still covers it.
        Box(Modifier.offset { IntOffset(tx.roundToInt(), 0) }.background(T.card)) { content() }
    }
}

@Composable
private fun BoxScope.DeleteBehind(exposed: Boolean, onDelete: () -> Unit) {
    // matchParentSize gives this Row the SwipeRow box's size without adding to its measured size,
    // so the row height comes only from the content.
    Row(
        Modifier.matchParentSize(),
        horizontalArrangement = Arrangement.End,
    ) {
        Box(
            Modifier
                .width(88.dp)
                .fillMaxHeight()
                .background(T.delete)
                .clickable(enabled = exposed, onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) { Text("Delete", color = Color.White, fontSize = 17.sp, letterSpacing = (-0.4).sp) }
    }
}

@Composable
fun FieldBox(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
) {
    // The placeholder and the field are stacked in one Box. The placeholder is composed only while
    // value is empty, and it shows through the field, which has no background of its own.
    Box(
        modifier
            .height(40.dp)
            .background(T.bg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = T.mute, fontSize = 17.sp, letterSpacing = (-0.4).sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = LocalTextStyle.current.merge(if (mono) Mono else Body).copy(color = T.ink),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun TrailingField(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    mono: Boolean = true,
) {
    // It differs from FieldBox by aligning to the end, defaulting to monospace, and building its
    // style from Body or Mono alone, without the ambient LocalTextStyle.
    Box(
        modifier
            .height(34.dp)
            .background(T.bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        if (value.isEmpty()) {
            Text(
                placeholder,
                color = T.mute,
                fontSize = 17.sp,
                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = (if (mono) Mono else Body).copy(color = T.ink, textAlign = TextAlign.End),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun AddRow(title: String, indent: Int = 40, onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, reacts to taps.
    // defaultMinSize sets only a 52 dp floor, so a wrapped title can make the row taller.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .defaultMinSize(minHeight = 52.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plus is centred in a column indent dp wide, which sets where the title starts (40 dp
        // by default).
        Box(Modifier.width(indent.dp), contentAlignment = Alignment.Center) {
            GlyphIcon(Glyph.PLUS, color = T.tint, size = 17, stroke = 2.4f)
        }
        Text(title, color = T.tint, fontSize = 17.sp, letterSpacing = (-0.4).sp)
    }
}
