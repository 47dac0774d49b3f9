/*
 * Draws a list of location points as a polyline in a canvas of fixed height. The bounding box of
 * the latitudes and longitudes is scaled to fill the padded area, with north at the top. A green
 * dot marks the first point and a red dot marks the last. The caption below shows a movement hint
 * until there are at least two points, then a legend for the dots.
 */
package com.dorbevia.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dorbevia.tracker.data.LocationPoint
import androidx.compose.foundation.layout.Spacer

@Composable
fun TrackCanvas(
    points: List<LocationPoint>,
    modifier: Modifier = Modifier,
) {
    val lineColor = MaterialTheme.colorScheme.primary
    Column(modifier = modifier.fillMaxWidth()) {
        Text("轨迹视图", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp),
        ) {
            // The function returns early because min() and max() below throw on an empty list. The
            // title and caption still render.
            if (points.isEmpty()) return@Canvas
            val padding = 16f
            val lats = points.map { it.latitude }
            val lons = points.map { it.longitude }
            val minLat = lats.min()
            val maxLat = lats.max()
            val minLon = lons.min()
            val maxLon = lons.max()
            // A zero span would cause a division by zero, as happens with a single point or with
            // all points on one latitude. Replacing it with 0.0001 places those points on the top
            // or left padding edge.
            val latRange = (maxLat - minLat).let { if (it == 0.0) 0.0001 else it }
            val lonRange = (maxLon - minLon).let { if (it == 0.0) 0.0001 else it }
            val w = size.width
            val h = size.height

            // Maps a coordinate into the padded canvas area; north is up.
            fun project(lat: Double, lon: Double): Offset {
                // The axes scale independently, so the track stretches to the canvas aspect ratio.
                // For example, on a 400 px wide canvas, a longitude halfway across the range gives
                // x = 16 + 0.5 * 368 = 200.
                val x = padding + ((lon - minLon) / lonRange).toFloat() * (w - padding * 2)
                // The code subtracts from maxLat because canvas y grows downward, which puts the
                // northernmost point at the top.
                val y = padding + ((maxLat - lat) / latRange).toFloat() * (h - padding * 2)
                return Offset(x, y)
            }

            val path = Path()
            points.forEachIndexed { i, p ->
                val o = project(p.latitude, p.longitude)
                // The first point starts the path and each later point adds a straight segment, so
                // a single point draws no visible line.
                if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
            }
            drawPath(path, lineColor, style = Stroke(width = 3f))
            // With a single point, both dots land in the same place and the red dot, drawn second,
            // covers the green one.
            val first = project(points.first().latitude, points.first().longitude)
            drawCircle(Color(0xFF4CAF50), radius = 6f, center = first)
            val last = project(points.last().latitude, points.last().longitude)
            drawCircle(Color.Red, radius = 6f, center = last)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            if (points.size < 2) "移动一段距离后轨迹会自动绘制" else "绿点 = 起点，红点 = 当前位置",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
