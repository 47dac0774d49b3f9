/*
 * Draws a square radar view in Compose with a background disc, four range rings labelled in
 * meters, crosshairs, compass letters, a continuously rotating sweep line, and markers for
 * ordinary blips, prey blips and the viewer at the center. Every position uses the same polar
 * mapping: a bearing in degrees measured clockwise from up, and a distance scaled by maxDistanceM
 * onto radarRadius. The composable holds one TextMeasurer and one infinite transition and passes
 * the measurer into private helpers. Each helper measures a string and places it relative to an
 * anchor point. Draw order sets layering, so later blips and the center marker paint over rings
 * and lines.
 */
package com.dorbevia.tracker.ui.radar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun RadarCanvas(
    blips: List<RadarBlip>,
    selfNickname: String,
    maxDistanceM: Float,
    preyBlips: List<RadarBlip> = emptyList(),
    modifier: Modifier = Modifier
) {
    val primaryColor = MaterialTheme.colorScheme.primary
    val outlineColor = MaterialTheme.colorScheme.outline
    val surfaceColor = MaterialTheme.colorScheme.surfaceVariant

    val textMeasurer = rememberTextMeasurer()
    val infiniteTransition = rememberInfiniteTransition(label = "radar")
    // The angle runs linearly from 0 to 360 every 4000 ms and then restarts. Each new value
    // redraws the whole canvas, not just the sweep line.
    val sweepAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweep"
    )

    Canvas(modifier = modifier.fillMaxWidth().aspectRatio(1f)) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2
        // The 28 dp margin leaves room outside the outer ring for the direction labels, which sit
        // 14 px beyond it. For example, a 400 px width at density 2 gives 200 − 56 = 144 px.
        val radarRadius = min(w, h) / 2 - 28.dp.toPx()

        // Background
        drawCircle(color = surfaceColor, radius = radarRadius, center = Offset(cx, cy))

        // Outer ring
        drawCircle(
            color = primaryColor.copy(alpha = 0.5f),
            radius = radarRadius,
            center = Offset(cx, cy),
            style = Stroke(width = 2f)
        )

        // Concentric rings
        val ringCount = 4
        for (r in 1..ringCount) {
            // Rings sit at 1/4, 2/4, 3/4 and the full radius, so the last ring is drawn over the
            // outer ring.
            val ringR = radarRadius * r / ringCount
            drawCircle(
                color = outlineColor.copy(alpha = 0.35f),
                radius = ringR,
                center = Offset(cx, cy),
                style = Stroke(width = 1f)
            )
            // Distance label on each ring
            val distLabel = (maxDistanceM * r / ringCount).toInt()
            // The label value is truncated toward zero. A maxDistanceM of 500 gives 125, 250, 375
            // and 500, while 150 gives 37 for the first ring, from 37.5.
            drawDistanceLabel(
                scope = this,
                measurer = textMeasurer,
                meters = distLabel,
                center = Offset(cx, cy),
                radius = ringR,
                color = outlineColor
            )
        }

        // Crosshairs
        drawLine(
            color = outlineColor.copy(alpha = 0.3f),
            start = Offset(cx, cy - radarRadius),
            end = Offset(cx, cy + radarRadius),
            strokeWidth = 1f
        )
        drawLine(
            color = outlineColor.copy(alpha = 0.3f),
            start = Offset(cx - radarRadius, cy),
            end = Offset(cx + radarRadius, cy),
            strokeWidth = 1f
        )

        // Direction labels N/S/E/W
        drawDirectionLabel(this, textMeasurer, "N", Offset(cx, cy), radarRadius, 0f, outlineColor)
        drawDirectionLabel(this, textMeasurer, "E", Offset(cx, cy), radarRadius, 90f, outlineColor)
        drawDirectionLabel(this, textMeasurer, "S", Offset(cx, cy), radarRadius, 180f, outlineColor)
        drawDirectionLabel(this, textMeasurer, "W", Offset(cx, cy), radarRadius, 270f, outlineColor)

        // Sweep line
        val sweepRad = Math.toRadians(sweepAngle.toDouble())
        // Angle 0 points straight up and grows clockwise, because sin drives x and cos is
        // subtracted from y, whose axis grows downward. At 90° the end lands at (cx + radarRadius,
        // cy).
        val sweepX = cx + (sin(sweepRad).toFloat() * radarRadius)
        val sweepY = cy - (cos(sweepRad).toFloat() * radarRadius)
        // The radial gradient is centered on the radar, so the line fades from 45% alpha at the
        // middle to transparent at the rim.
        drawLine(
            brush = Brush.radialGradient(
                colors = listOf(primaryColor.copy(alpha = 0.45f), Color.Transparent),
                center = Offset(cx, cy),
                radius = radarRadius
            ),
            start = Offset(cx, cy),
            end = Offset(sweepX, sweepY),
            strokeWidth = 6f
        )

        // Blips other than self
        blips.forEach { blip ->
            if (!blip.isSelf) {
                // The ratio is capped at 1, so any blip farther than maxDistanceM is pinned to the
                // outer ring along its bearing.
                val distRatio = (blip.distanceM / maxDistanceM).coerceAtMost(1.0)
                // A pinned dot no longer shows how far away the blip is, so this flag adds a
                // numeric label. For example, 750 m against a 500 m range gives ratio 1.5, which
                // is drawn at full radius and labelled "750m".
                val isExceed = blip.distanceM / maxDistanceM > 1.0
                val r = distRatio.toFloat() * radarRadius
                val angleRad = Math.toRadians(blip.bearingDeg)
                val bx = cx + r * sin(angleRad).toFloat()
                val by = cy - r * cos(angleRad).toFloat()

                // Blip dot
                drawCircle(color = blip.color, radius = 10f, center = Offset(bx, by))
                // The white stroke over the same circle outlines the dot so it stands out against
                // the background.
                drawCircle(color = Color.White, radius = 10f, center = Offset(bx, by), style = Stroke(width = 2f))

                // Name label
                drawBlipName(this, textMeasurer, blip.nickname, Offset(bx, by))

                // Distance label, only when beyond the radar range
                if (isExceed) {
                    drawBlipDistance(this, textMeasurer, blip.distanceM, Offset(bx, by))
                }
            }
        }

        // Prey blips
        preyBlips.forEach { blip ->
            val distRatio = (blip.distanceM / maxDistanceM).coerceAtMost(1.0)
            val isExceed = blip.distanceM / maxDistanceM > 1.0
            val r = distRatio.toFloat() * radarRadius
            val angleRad = Math.toRadians(blip.bearingDeg)
            val bx = cx + r * sin(angleRad).toFloat()
            val by = cy - r * cos(angleRad).toFloat()

            // Prey dots are slightly larger than ordinary blips (11 px against 10 px). They are
            // drawn after the blip loop, so they paint over ordinary blips where the two overlap.
            drawCircle(color = blip.color, radius = 11f, center = Offset(bx, by))
            drawCircle(color = Color.White, radius = 11f, center = Offset(bx, by), style = Stroke(width = 2f))
            // Prey markers get a fixed label rather than the blip's nickname.
            drawBlipName(this, textMeasurer, "猎物", Offset(bx, by))
            if (isExceed) {
                drawBlipDistance(this, textMeasurer, blip.distanceM, Offset(bx, by))
            }
        }

        // Self marker at center
        drawCircle(color = Color(0xFF43A047), radius = 12f, center = Offset(cx, cy))
        drawCircle(color = Color.White, radius = 12f, center = Offset(cx, cy), style = Stroke(width = 2.5f))
        // The viewer marker is drawn last, so it sits on top of everything. isCenter pushes its
        // name 18 px down rather than 14 px to clear the larger 12 px radius.
        drawBlipName(this, textMeasurer, "我($selfNickname)", Offset(cx, cy), isCenter = true)
    }
}

/**
 * The text starts 4 px right of the vertical crosshair, and its bottom edge rests on the ring's
 * topmost point, so each label sits just above its ring.
 */
private fun drawDistanceLabel(
    scope: DrawScope,
    measurer: TextMeasurer,
    meters: Int,
    center: Offset,
    radius: Float,
    color: Color
) {
    val text = "${meters}m"
    val result = measurer.measure(text = text)
    scope.drawText(
        textLayoutResult = result,
        color = color.copy(alpha = 0.7f),
        topLeft = Offset(center.x + 4f, center.y - radius - result.size.height)
    )
}

/**
 * The measured text is centered on a point 14 px outside the ring along the bearing. For example,
 * "E" at 90° is centered at (center.x + radius + 14, center.y).
 */
private fun drawDirectionLabel(
    scope: DrawScope,
    measurer: TextMeasurer,
    text: String,
    center: Offset,
    radius: Float,
    bearingDeg: Float,
    color: Color
) {
    val angleRad = Math.toRadians(bearingDeg.toDouble())
    val labelDist = radius + 14f
    val lx = center.x + labelDist * sin(angleRad).toFloat()
    val ly = center.y - labelDist * cos(angleRad).toFloat()
    val result = measurer.measure(text = text)
    scope.drawText(
        textLayoutResult = result,
        color = color,
        topLeft = Offset(
            lx - result.size.width / 2,
            ly - result.size.height / 2
        )
    )
}

/**
 * The text is centered horizontally on pos, with its top edge 14 px below the point, or 18 px when
 * isCenter is set.
 */
private fun drawBlipName(
    scope: DrawScope,
    measurer: TextMeasurer,
    text: String,
    pos: Offset,
    isCenter: Boolean = false
) {
    val result = measurer.measure(text = text)
    val offsetY = if (isCenter) 18f else 14f
    scope.drawText(
        textLayoutResult = result,
        color = Color.White,
        topLeft = Offset(
            pos.x - result.size.width / 2,
            pos.y + offsetY
        )
    )
}

/**
 * The distance is rounded to a whole number, so 1234.6 becomes "1235m". The text is centered
 * horizontally on pos, with its bottom edge 4 px above the point.
 */
private fun drawBlipDistance(
    scope: DrawScope,
    measurer: TextMeasurer,
    meters: Double,
    pos: Offset
) {
    val text = "%.0fm".format(meters)
    val result = measurer.measure(text = text)
    scope.drawText(
        textLayoutResult = result,
        color = Color.White,
        topLeft = Offset(
            pos.x - result.size.width / 2f,
            pos.y - result.size.height - 4f
        )
    )
}
