/*
 * Shows a paged onboarding flow: one slide's title and body at a time, a row of position dots with
 * a counter, and a bottom button that either moves to the next slide or, on the last slide, calls
 * onDone. The only state is the current slide index, held with remember. Title, dots, counter and
 * button label all read that index, so changing it redraws them together. The skip button at the
 * top calls onDone directly from any slide.
 */
package com.bradelor.ordo.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.onboardingSlides
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val c = OrdoTokens.colors
    // slides[index] is read below without a bounds check, so the list must hold at least one
    // slide.
    val slides = onboardingSlides()
    // index starts at 0 and only the bottom button changes it, by incrementing, so it stays within
    // 0..slides.lastIndex.
    var index by remember { mutableIntStateOf(0) }
    // With three slides, lastIndex is 2, so isLast becomes true on the third slide and turns the
    // bottom button into the finishing action.
    val isLast = index == slides.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDone) {
                Text("跳过", color = c.textTertiary, fontSize = 15.sp)
            }
        }

        // weight(1f) makes this column take all the height left over by the top bar, the indicator
        // row and the button, and the slide text is centred vertically in that space.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = slides[index].title,
                color = c.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = slides[index].body,
                color = c.textSecondary,
                fontSize = 15.sp,
                lineHeight = 24.sp,
            )
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Draws one dot per slide: the current slide's dot is 8dp and uses the brand colour,
            // and the others are 6dp and use the divider colour.
            slides.indices.forEach { i ->
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(if (i == index) 8.dp else 6.dp)
                        .background(
                            if (i == index) c.brand else c.divider,
                            CircleShape,
                        ),
                )
            }
            // The weighted spacer pushes the counter to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The counter is 1-based, so index 0 of three slides shows "1 / 3".
            Text("${index + 1} / ${slides.size}", color = c.textTertiary, fontSize = 12.sp)
        }

        // On the last slide the click calls onDone instead of incrementing, which keeps index from
        // going past lastIndex.
        Button(
            onClick = { if (isLast) onDone() else index++ },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 16.dp)
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = c.brand,
                contentColor = Color.White,
            ),
        ) {
            // The label follows isLast: it shows the start text on the final slide and the
            // next-step text on every slide before it.
            Text(
                if (isLast) "开始使用" else "下一步",
                fontSize = 16.sp,
            )
        }
    }
}
