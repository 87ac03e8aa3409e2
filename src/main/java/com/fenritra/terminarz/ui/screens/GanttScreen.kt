/*
 * Draws a scrollable Gantt chart of every task that has a due or start date, with task labels on
 * the left, one column per day and arrows for dependencies. Both task and dependency lists are
 * collected from the view model, and any change in them recomposes the screen. The dated tasks fix
 * the time span (minStart to maxEnd). That span sets the canvas size, and xForTime maps each
 * timestamp to a pixel column. Row order in the dated list sets each bar's vertical position, and
 * the id-to-row map lets the dependency arrows find both ends.
 */
package com.fenritra.terminarz.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.ui.vm.TaskViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * A fixed day length, so every day column covers the same time span.
 */
private const val DAY_MS = 86_400_000L

/**
 * Formats the weekly header labels as day.month.
 */
private val headerDateFmt = SimpleDateFormat("dd.MM", Locale("pl"))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GanttScreen(vm: TaskViewModel, onBack: () -> Unit) {
    val tasks by vm.allTasks.collectAsState()
    val deps by vm.allDependencies.collectAsState()

    // Zadania mające jakąkolwiek oś czasu. Jeśli brak daty realizacji, używamy
    // daty rozpoczęcia; jeśli brak obu – pomijamy zadanie.
    val dated = remember(tasks) {
        tasks.mapNotNull { t ->
            val end = t.dueAt ?: t.startAt ?: return@mapNotNull null
            // With only dueAt D, the bar covers D minus one day to D. With only startAt, start
            // equals end and the bar has zero length. A start later than its end is clamped to the
            // end.
            val start = (t.startAt ?: (end - DAY_MS)).coerceAtMost(end)
            Triple(t, start, end)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Wykres Gantta") }) }) { pad ->
        if (dated.isEmpty()) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Brak zadań z terminem do pokazania na osi czasu.")
            }
            // With no dated tasks, only the message is shown and no chart sizes are computed.
            return@Scaffold
        }

        val minStart = dated.minOf { it.second }
        val maxEnd = dated.maxOf { it.third }
        // A span of 2.5 days gives ceil(2.5) + 1 = 4 day columns. The extra column leaves room for
        // the day holding maxEnd.
        val dayCount = max(1, ceil((maxEnd - minStart).toDouble() / DAY_MS).toInt() + 1)

        val labelW: Dp = 140.dp
        val dayW: Dp = 30.dp
        val rowH: Dp = 46.dp
        val headerH: Dp = 34.dp

        val density = LocalDensity.current
        // Sizes are converted to pixels once, so the draw lambda works in the same units as the
        // Canvas.
        val labelWpx = with(density) { labelW.toPx() }
        val dayWpx = with(density) { dayW.toPx() }
        val rowHpx = with(density) { rowH.toPx() }
        val headerHpx = with(density) { headerH.toPx() }

        val scheme = MaterialTheme.colorScheme
        val onSurfaceArgb = scheme.onSurface.toArgb()
        val gridColor = scheme.outlineVariant
        val barBg = scheme.secondaryContainer
        val barFill = scheme.primary
        val depColor = scheme.tertiary

        // The canvas is sized to its full content so that the scroll containers get a real extent.
        // For example, 10 days give 140 + 10 × 30 = 440 dp.
        val totalW = labelW + dayW * dayCount
        val totalH = headerH + rowH * dated.size

        // Reużywane paintery (nie alokuj w każdej klatce rysowania)
        val labelPaint = remember(onSurfaceArgb) {
            Paint().apply {
                isAntiAlias = true
                color = onSurfaceArgb
                textSize = with(density) { 12.sp.toPx() }
            }
        }
        val headerPaint = remember(onSurfaceArgb) {
            Paint().apply {
                isAntiAlias = true
                color = onSurfaceArgb
                textSize = with(density) { 10.sp.toPx() }
            }
        }

        // Dane wyliczone poza lambdą rysującą (zadanie -> indeks wiersza)
        val indexOf = remember(dated) { dated.mapIndexed { i, t -> t.first.id to i }.toMap() }

        // Chaining both scroll modifiers lets the oversized canvas scroll in both directions.
        Box(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .horizontalScroll(rememberScrollState())
                .verticalScroll(rememberScrollState())
        ) {
            Canvas(modifier = Modifier.size(width = totalW, height = totalH)) {
                // --- Siatka dnia + nagłówek ---
                for (d in 0 until dayCount) {
                    // Each vertical grid line marks the start of day d after minStart.
                    val x = labelWpx + d * dayWpx
                    drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                    // Only every seventh column gets a date label, counted from minStart's day.
                    // The label baseline sits 10 px above the header separator.
                    if (d % 7 == 0) {
                        val label = headerDateFmt.format(Date(minStart + d * DAY_MS))
                        drawContext.canvas.nativeCanvas.drawText(
                            label, x + 4f, headerHpx - 10f, headerPaint
                        )
                    }
                }
                drawLine(gridColor, Offset(0f, headerHpx), Offset(size.width, headerHpx), strokeWidth = 2f)

                // --- Paski zadań ---
                dated.forEachIndexed { i, (task, start, end) ->
                    val top = i * rowHpx + headerHpx + 8f
                    // Subtracting 16 px leaves an 8 px gap above and below each bar, matching the
                    // 8 px offset added to top.
                    val barH = rowHpx - 16f
                    val xs = xForTime(labelWpx, dayWpx, minStart, start)
                    // A minimum width of 6 px keeps zero-length tasks visible.
                    val xe = max(xForTime(labelWpx, dayWpx, minStart, end), xs + 6f)

                    // etykieta
                    drawContext.canvas.nativeCanvas.drawText(
                        task.title.take(18), 6f, top + barH / 2 + 4f, labelPaint
                    )
                    // tło paska
                    drawRoundedBar(xs, top, xe - xs, barH, barBg)
                    // wypełnienie wg postępu statusu
                    val prog = when (task.status) {
                        // ZROBIONE fills the whole bar, W_TRAKCIE fills half of it, and any other
                        // status leaves it empty.
                        TaskStatus.ZROBIONE -> 1f
                        TaskStatus.W_TRAKCIE -> 0.5f
                        else -> 0f
                    }
                    // For a 60 px bar with status W_TRAKCIE, the fill is 30 px, drawn from the
                    // same left edge as the background. A zero fill is not drawn.
                    val fillW = (xe - xs) * prog
                    if (fillW > 0f) drawRoundedBar(xs, top, fillW, barH, barFill)
                }

                // --- Strzałki zależności (od końca zadania `from` do początku `to`) ---
                for (dep in deps) {
                    // A dependency is skipped when either of its tasks has no row on the chart.
                    val fi = indexOf[dep.fromTaskId] ?: continue
                    val ti = indexOf[dep.toTaskId] ?: continue
                    val from = dated[fi]
                    val to = dated[ti]
                    val x1 = xForTime(labelWpx, dayWpx, minStart, from.third)
                    // Arrows attach to the vertical centre of each task's row.
                    val y1 = fi * rowHpx + headerHpx + rowHpx / 2
                    val x2 = xForTime(labelWpx, dayWpx, minStart, to.second)
                    val y2 = ti * rowHpx + headerHpx + rowHpx / 2
                    // The arrow runs from the time where `from` ends to the time where `to`
                    // starts. These are timestamp positions, so they ignore the 6 px minimum bar
                    // width.
                    drawLine(depColor, Offset(x1, y1), Offset(x2, y2), strokeWidth = 2f)
                    // grot
                    drawLine(depColor, Offset(x2, y2), Offset(x2 - 10f, y2 - 6f), strokeWidth = 2f)
                    // The two 10 px strokes, slanting 6 px up and down, always form a
                    // right-pointing head, even when the line itself runs leftward.
                    drawLine(depColor, Offset(x2, y2), Offset(x2 - 10f, y2 + 6f), strokeWidth = 2f)
                }
            }
        }
    }
}

/**
 * Converts a timestamp to an x coordinate in pixels. For example, with labelWpx 280 and dayWpx 60,
 * a time 1.5 days after minStart maps to 1.5 × 60 + 280 = 370.
 */
private fun xForTime(labelWpx: Float, dayWpx: Float, minStart: Long, t: Long): Float =
    (t - minStart).toFloat() / DAY_MS * dayWpx + labelWpx

/**
 * Both a bar's background and its progress fill use this helper with a 6 px corner radius, so
 * their rounded left edges line up.
 */
private fun DrawScope.drawRoundedBar(x: Float, y: Float, w: Float, h: Float, color: Color) {
    drawRoundRect(
        color = color,
        topLeft = Offset(x, y),
        size = Size(w, h),
        cornerRadius = CornerRadius(6f, 6f)
    )
}
