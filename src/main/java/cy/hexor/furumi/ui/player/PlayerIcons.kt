/*
 * Draws the player's icons with Compose Canvas, placing every point as a fraction of the canvas
 * width or height so each shape scales to whatever size the caller's modifier gives. Most glyphs
 * take a Modifier and a Color and draw in that colour. PlaybackGlyph reads an AudioPlaybackState
 * and chooses a spinner, a pause glyph or a play glyph. HeartGlyph picks its own theme colours
 * from a liked flag, and RepeatGlyph lays a text label over its canvas. No state is shared, so
 * each call draws from scratch on every recomposition.
 */
package cy.hexor.furumi.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cy.hexor.furumi.playback.AudioPlaybackState
import cy.hexor.furumi.ui.theme.FurumiBlack
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiTextMuted

/**
 * Fills a right-pointing triangle with its flat edge at 28% of the width. On a 24 by 24 canvas the
 * corners land at (6.72, 4.32), (6.72, 19.68) and (19.68, 12).
 */
@Composable
internal fun PlayGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        drawPath(
            path = Path().apply {
                moveTo(size.width * 0.28f, size.height * 0.18f)
                lineTo(size.width * 0.28f, size.height * 0.82f)
                lineTo(size.width * 0.82f, size.height * 0.5f)
                close()
            },
            color = color
        )
    }
}

@Composable
internal fun PauseGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // Both bars are 18% wide and start at 24% and 58%, so they leave a 16% gap and equal 24%
        // margins on each side. No corner radius is passed, so the default of zero gives square
        // corners.
        val barWidth = size.width * 0.18f
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.24f, size.height * 0.18f),
            size = Size(barWidth, size.height * 0.64f)
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.58f, size.height * 0.18f),
            size = Size(barWidth, size.height * 0.64f)
        )
    }
}

/**
 * Buffering is checked before isPlaying, so a state that is both buffering and playing shows the
 * spinner. The spinner reuses pauseSize, and play and pause take separate sizes so the triangle
 * can be sized apart from the bars.
 */
@Composable
internal fun PlaybackGlyph(playback: AudioPlaybackState, playSize: Int, pauseSize: Int) {
    if (playback.isBuffering) {
        // Colour is fixed to FurumiBlack here rather than taken from a parameter.
        CircularProgressIndicator(modifier = Modifier.size(pauseSize.dp), color = FurumiBlack, strokeWidth = 2.dp)
    } else if (playback.isPlaying) {
        PauseGlyph(Modifier.size(pauseSize.dp), FurumiBlack)
    } else {
        PlayGlyph(Modifier.size(playSize.dp), FurumiBlack)
    }
}

@Composable
internal fun PlusGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // Stroke width follows the smaller side, so a non-square canvas keeps a plus of even
        // weight. Round caps reach half a stroke past the 20% and 80% ends.
        val stroke = size.minDimension * 0.14f
        drawLine(color, Offset(size.width * 0.5f, size.height * 0.2f), Offset(size.width * 0.5f, size.height * 0.8f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.2f, size.height * 0.5f), Offset(size.width * 0.8f, size.height * 0.5f), stroke, StrokeCap.Round)
    }
}

@Composable
internal fun BackGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // Two strokes meet at (28%, 50%) to form a left-pointing chevron, each 12% of the smaller
        // side thick.
        drawLine(color, Offset(size.width * 0.72f, size.height * 0.16f), Offset(size.width * 0.28f, size.height * 0.5f), size.minDimension * 0.12f, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.28f, size.height * 0.5f), Offset(size.width * 0.72f, size.height * 0.84f), size.minDimension * 0.12f, StrokeCap.Round)
    }
}

/**
 * Two filled triangles point left. The first spans 16% to 48% of the width and the second 52% to
 * 84%, which leaves a 4% gap between them.
 */
@Composable
internal fun PreviousGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        drawPath(
            path = Path().apply {
                moveTo(size.width * 0.48f, size.height * 0.18f)
                lineTo(size.width * 0.48f, size.height * 0.82f)
                lineTo(size.width * 0.16f, size.height * 0.5f)
                close()
            },
            color = color
        )
        drawPath(
            path = Path().apply {
                moveTo(size.width * 0.84f, size.height * 0.18f)
                lineTo(size.width * 0.84f, size.height * 0.82f)
                lineTo(size.width * 0.52f, size.height * 0.5f)
                close()
            },
            color = color
        )
    }
}

/**
 * Mirrors PreviousGlyph: two right-pointing triangles spanning 16% to 48% and 52% to 84% of the
 * width.
 */
@Composable
internal fun NextGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        drawPath(
            path = Path().apply {
                moveTo(size.width * 0.16f, size.height * 0.18f)
                lineTo(size.width * 0.16f, size.height * 0.82f)
                lineTo(size.width * 0.48f, size.height * 0.5f)
                close()
            },
            color = color
        )
        drawPath(
            path = Path().apply {
                moveTo(size.width * 0.52f, size.height * 0.18f)
                lineTo(size.width * 0.52f, size.height * 0.82f)
                lineTo(size.width * 0.84f, size.height * 0.5f)
                close()
            },
            color = color
        )
    }
}

@Composable
internal fun ShuffleGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        val stroke = size.minDimension * 0.1f
        val w = size.width
        val h = size.height
        // The first three strokes run flat, cross diagonally, then run flat from the upper left to
        // the lower right.
        drawLine(color, Offset(w * 0.14f, h * 0.3f), Offset(w * 0.34f, h * 0.3f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.34f, h * 0.3f), Offset(w * 0.66f, h * 0.7f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.66f, h * 0.7f), Offset(w * 0.86f, h * 0.7f), stroke, StrokeCap.Round)
        // The second path mirrors the first from the lower left to the upper right, crossing it at
        // the centre.
        drawLine(color, Offset(w * 0.14f, h * 0.7f), Offset(w * 0.34f, h * 0.7f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.34f, h * 0.7f), Offset(w * 0.66f, h * 0.3f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.66f, h * 0.3f), Offset(w * 0.86f, h * 0.3f), stroke, StrokeCap.Round)
        // Each pair of short strokes meets at one right-hand end, (86%, 30%) or (86%, 70%),
        // forming an arrowhead there.
        drawLine(color, Offset(w * 0.76f, h * 0.2f), Offset(w * 0.86f, h * 0.3f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.76f, h * 0.4f), Offset(w * 0.86f, h * 0.3f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.76f, h * 0.6f), Offset(w * 0.86f, h * 0.7f), stroke, StrokeCap.Round)
        drawLine(color, Offset(w * 0.76f, h * 0.8f), Offset(w * 0.86f, h * 0.7f), stroke, StrokeCap.Round)
    }
}

/**
 * The Box takes the caller's modifier and the canvas fills it, so the arrows and the label share
 * one area.
 */
@Composable
internal fun RepeatGlyph(modifier: Modifier, color: Color, repeatMode: String) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = size.minDimension * 0.1f
            val w = size.width
            val h = size.height
            // The upper line runs right to an arrowhead at (78%, 30%). The lower line runs left to
            // one at (22%, 70%), giving a loop of two opposed arrows.
            drawLine(color, Offset(w * 0.24f, h * 0.3f), Offset(w * 0.78f, h * 0.3f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.78f, h * 0.3f), Offset(w * 0.66f, h * 0.18f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.78f, h * 0.3f), Offset(w * 0.66f, h * 0.42f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.76f, h * 0.7f), Offset(w * 0.22f, h * 0.7f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.22f, h * 0.7f), Offset(w * 0.34f, h * 0.58f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.22f, h * 0.7f), Offset(w * 0.34f, h * 0.82f), stroke, StrokeCap.Round)
        }
        // The match ignores case, so "ONE" or "One" also show the centred "1". Any other value,
        // the empty string included, shows the arrows alone.
        if (repeatMode.equals("one", ignoreCase = true)) {
            Text(
                text = "1",
                modifier = Modifier.align(Alignment.Center),
                color = color,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
            )
        }
    }
}

@Composable
internal fun GlobalGlyph(modifier: Modifier, color: Color) {
    // On a square canvas the cross lines end 34% from the centre. Round caps add half the 9%
    // stroke, reaching 38.5%, just past the 38% ring radius. For a 24 canvas that is 8.16 plus
    // 1.08, which is 9.24 against a radius of 9.12.
    Canvas(modifier = modifier) {
        val strokeWidth = size.minDimension * 0.09f
        drawCircle(color, radius = size.minDimension * 0.38f, center = Offset(size.width * 0.5f, size.height * 0.5f), style = Stroke(strokeWidth))
        drawLine(color, Offset(size.width * 0.5f, size.height * 0.16f), Offset(size.width * 0.5f, size.height * 0.84f), strokeWidth, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.16f, size.height * 0.5f), Offset(size.width * 0.84f, size.height * 0.5f), strokeWidth, StrokeCap.Round)
        // Both horizontal lines at 34% and 66% height use 74% alpha and 78% of the main stroke,
        // about 7% of the smaller side, so they read lighter than the outline.
        drawLine(
            color = color.copy(alpha = 0.74f),
            start = Offset(size.width * 0.24f, size.height * 0.34f),
            end = Offset(size.width * 0.76f, size.height * 0.34f),
            strokeWidth = strokeWidth * 0.78f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = color.copy(alpha = 0.74f),
            start = Offset(size.width * 0.24f, size.height * 0.66f),
            end = Offset(size.width * 0.76f, size.height * 0.66f),
            strokeWidth = strokeWidth * 0.78f,
            cap = StrokeCap.Round
        )
    }
}

@Composable
internal fun SearchGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // On a square canvas the handle starts 22% along each axis from the lens centre, a
        // distance of about 0.31. That sits on the 0.30 lens radius, so the handle begins at the
        // rim.
        drawCircle(color, radius = size.minDimension * 0.3f, center = Offset(size.width * 0.42f, size.height * 0.42f), style = Stroke(size.minDimension * 0.1f))
        drawLine(color, Offset(size.width * 0.64f, size.height * 0.64f), Offset(size.width * 0.88f, size.height * 0.88f), size.minDimension * 0.1f, StrokeCap.Round)
    }
}

@Composable
internal fun LibraryGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // Two upright strokes and one leaning stroke from (70%, 22%) to (86%, 82%) share one
        // width.
        val strokeWidth = size.minDimension * 0.1f
        drawLine(color, Offset(size.width * 0.18f, size.height * 0.16f), Offset(size.width * 0.18f, size.height * 0.86f), strokeWidth, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.46f, size.height * 0.16f), Offset(size.width * 0.46f, size.height * 0.86f), strokeWidth, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.7f, size.height * 0.22f), Offset(size.width * 0.86f, size.height * 0.82f), strokeWidth, StrokeCap.Round)
    }
}

@Composable
internal fun ShareGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        val strokeWidth = size.minDimension * 0.1f
        val nodeRadius = size.minDimension * 0.11f
        val left = Offset(size.width * 0.24f, size.height * 0.5f)
        val topRight = Offset(size.width * 0.76f, size.height * 0.22f)
        val bottomRight = Offset(size.width * 0.76f, size.height * 0.78f)
        // The lines are drawn before the filled nodes so the circles cover the line ends.
        drawLine(color, left, topRight, strokeWidth, StrokeCap.Round)
        drawLine(color, left, bottomRight, strokeWidth, StrokeCap.Round)
        drawCircle(color, radius = nodeRadius, center = left)
        drawCircle(color, radius = nodeRadius, center = topRight)
        drawCircle(color, radius = nodeRadius, center = bottomRight)
    }
}

@Composable
internal fun DevicesGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        val strokeWidth = size.minDimension * 0.08f
        // The phone outline spans 54% to 82% of the width and 16% to 74% of the height.
        val phoneLeft = 0.54f * size.width
        val phoneTop = size.height * 0.16f
        val phoneWidth = size.width * 0.28f
        val phoneHeight = size.height * 0.58f
        drawRoundRect(
            color = color,
            topLeft = Offset(phoneLeft, phoneTop),
            size = Size(phoneWidth, phoneHeight),
            cornerRadius = CornerRadius(size.minDimension * 0.08f),
            style = Stroke(strokeWidth)
        )
        // The button dot is centred across the phone at 68% of the width and sits 7% of the height
        // above the phone's bottom edge, at 67%.
        drawCircle(color = color, radius = size.minDimension * 0.025f, center = Offset(phoneLeft + phoneWidth / 2f, phoneTop + phoneHeight - size.height * 0.07f))

        // On a square canvas the outlined circle at (30%, 60%) with radius 9% ends near 69%. That
        // meets the stem running from 70% down to the base line at 82%.
        drawCircle(color = color, radius = size.minDimension * 0.09f, center = Offset(size.width * 0.30f, size.height * 0.60f), style = Stroke(strokeWidth))
        drawLine(color = color, start = Offset(size.width * 0.18f, size.height * 0.82f), end = Offset(size.width * 0.44f, size.height * 0.82f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
        drawLine(color = color, start = Offset(size.width * 0.30f, size.height * 0.70f), end = Offset(size.width * 0.30f, size.height * 0.82f), strokeWidth = strokeWidth, cap = StrokeCap.Round)
    }
}

/**
 * Colour comes from the theme and not from a parameter: neon pink when liked and muted text colour
 * otherwise. Alpha scales both colours.
 */
@Composable
internal fun HeartGlyph(isLiked: Boolean, modifier: Modifier, alpha: Float = 1f) {
    Canvas(modifier = modifier) {
        val cx = size.width * 0.5f
        val top = size.height * 0.22f
        val bottom = size.height * 0.82f
        val left = size.width * 0.14f
        val right = size.width * 0.86f
        val midY = size.height * 0.38f

        // Two curves each start at the bottom point and end at the notch at (50%, 38%). The second
        // moveTo starts a separate subpath, so the halves are never joined, and the stroke draws
        // no centre line.
        val path = Path().apply {
            moveTo(cx, bottom)
            cubicTo(left, size.height * 0.62f, left, top, cx, midY)
            moveTo(cx, bottom)
            cubicTo(right, size.height * 0.62f, right, top, cx, midY)
        }

        // A fill treats each open half as closed, so the liked heart is solid. Drawing the fill
        // before the outline keeps the stroke on top.
        if (isLiked) {
            drawPath(path, color = FurumiNeonPink.copy(alpha = alpha), style = Fill)
        }

        val strokeColor = if (isLiked) FurumiNeonPink.copy(alpha = alpha) else FurumiTextMuted.copy(alpha = alpha)
        drawPath(path, color = strokeColor, style = Stroke(width = size.minDimension * 0.08f))
    }
}

@Composable
internal fun AudioWaveGlyph(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // The four bars are 12% wide with 12% gaps starting at 15%, so their left edges fall at
        // 15%, 39%, 63% and 87%. The last bar ends at 99%.
        val barWidth = size.width * 0.12f
        val gap = size.width * 0.12f
        val heights = listOf(0.4f, 0.8f, 0.6f, 0.9f)
        heights.forEachIndexed { i, h ->
            val barHeight = size.height * h
            val x = size.width * 0.15f + i * (barWidth + gap)
            // The bars are centred vertically; the 0.9 bar starts at 5% of the height. A corner
            // radius of half the bar width rounds each end into a pill.
            val y = (size.height - barHeight) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f)
            )
        }
    }
}

/**
 * Three dots of radius 7% of the smaller side are stacked down the centre at 30%, 50% and 70% of
 * the height. Their colour is muted unless the caller passes one.
 */
@Composable
internal fun MoreDotsGlyph(modifier: Modifier, color: Color = FurumiTextMuted) {
    Canvas(modifier = modifier) {
        val dotRadius = size.minDimension * 0.07f
        val cx = size.width * 0.5f
        drawCircle(color, radius = dotRadius, center = Offset(cx, size.height * 0.3f))
        drawCircle(color, radius = dotRadius, center = Offset(cx, size.height * 0.5f))
        drawCircle(color, radius = dotRadius, center = Offset(cx, size.height * 0.7f))
    }
}
