package app.evdaren

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SignIn(
    code: String,
    note: String,
    busy: Boolean,
    onCode: (String) -> Unit,
    onEnter: () -> Unit,
    onOrganiser: () -> Unit,
) {
    Box(Modifier.fillMaxSize().signInGround()) {
        // CourtLines is declared before the Column so it draws behind all the sign-in content.
        CourtLines(Modifier.align(Alignment.BottomCenter))
        // Safe-drawing insets are applied first, so the 32dp side margins are added inside the
        // system bars and cutouts.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(start = 32.dp, end = 32.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.logo_mark),
                null,
                Modifier.size(196.dp),
                contentScale = ContentScale.Fit,
            )
            // The wordmark is split into two Texts so each half can take its own colour.
            Row(Modifier.padding(top = 10.dp, bottom = 14.dp)) {
                Text("match", color = T.gold, style = Wordmark)
                Text("genie", color = T.flame, style = Wordmark)
            }
            Text(
                "Tournaments.\nGenie-ously easy.",
                Modifier.padding(top = 14.dp),
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 16.sp,
                fontFamily = Brand,
                textAlign = TextAlign.Center,
                lineHeight = 23.2.sp,
            )
            Box(
                Modifier.padding(top = 40.dp).fillMaxWidth().height(52.dp)
                    .background(Color.Black.copy(alpha = 0.24f), RoundedCornerShape(26.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(26.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Box stacks children in order, so this hint sits under the text field. It shows
                // only while the code is empty and disappears with the first kept character.
                if (code.isEmpty()) {
                    Text("0-0-0-0", color = Color.White.copy(alpha = 0.35f), style = CodeField)
                }
                // The filter runs before take(9), so dropped characters don't count toward the
                // limit. For example, pasting "ab-12 34xyz" gives "ab-1234xyz", which is trimmed
                // to "ab-1234xy". Case is left as typed.
                BasicTextField(
                    value = code,
                    // Keep only letters, digits and dashes, at most nine characters.
                    onValueChange = { onCode(it.filter { c -> c.isLetterOrDigit() || c == '-' }.take(9)) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = CodeField.copy(color = Color.White),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                )
            }
            // This passes true only when the code holds at least one letter or digit, so a code
            // made only of dashes, such as "---", does not count.
            EnterButton(code.any { it.isLetterOrDigit() }, busy, onEnter)
            Row(
                Modifier.padding(top = 22.dp, bottom = 14.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Rule(Modifier.weight(1f))
                Text("or", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontFamily = Brand)
                Rule(Modifier.weight(1f))
            }
            // The whole bordered row is the tap target, not just the label.
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .border(2.dp, Color(0xFFC42100), RoundedCornerShape(26.dp))
                    .clickable(onClick = onOrganiser),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(26.dp).background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(painterResource(R.drawable.google_g), null, Modifier.size(18.dp))
                }
                Text(
                    "Sign in as organiser",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Brand,
                )
            }
            // A blank or whitespace-only note falls back to the spectator hint in dim white. Any
            // other note replaces the hint and is drawn in the warm tint instead.
            Text(
                note.ifBlank { "Spectators and players follow scores read-only." },
                Modifier.padding(top = 16.dp).defaultMinSize(minHeight = 18.dp),
                color = if (note.isBlank()) Color.White.copy(alpha = 0.62f) else Color(0xFFFFB4A3),
                fontSize = 13.sp,
                fontFamily = Brand,
                textAlign = TextAlign.Center,
                lineHeight = 18.2.sp,
            )
        }
    }
}
