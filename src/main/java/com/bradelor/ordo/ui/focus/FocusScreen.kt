/*
 * Builds the focus-timer screen in Compose. It reads session state from FocusViewModel and
 * white-noise preferences from ServiceLocator.settings. Side effects bind the view model to the
 * task, call tick once a second, show and then consume toasts, and notify the model and stop
 * NoiseEngine when the screen leaves composition. The rest lays out a progress ring, preset chips,
 * start/pause/resume and abandon buttons, a noise panel and today's totals. User actions go back
 * only through model methods and settings setters, and new state then flows in through the two
 * collected flows.
 */
package com.bradelor.ordo.ui.focus

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.FOCUS_DEFAULT_MINUTES
import com.bradelor.ordo.core.FOCUS_MS_PER_MINUTE
import com.bradelor.ordo.core.FOCUS_PRESETS
import com.bradelor.ordo.core.NOISE_TYPES
import com.bradelor.ordo.core.NoisePrefs
import com.bradelor.ordo.core.formatRemain
import com.bradelor.ordo.core.noiseLabel
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import kotlinx.coroutines.delay

/** 专注主界面。 */
@Composable
fun FocusScreen(
    taskId: Long = 0,
    onClose: () -> Unit,
    fullScreen: Boolean = false, // true = 不加状态栏 inset，也不显示返回
    model: FocusViewModel = viewModel(),
) {
    // Collecting with the lifecycle pauses updates while the host is below STARTED, so the ring is
    // not redrawn in the background.
    val ui by model.state.collectAsStateWithLifecycle()
    val noise by ServiceLocator.settings.noise.collectAsStateWithLifecycle()
    val c = OrdoTokens.colors
    val ctx = LocalContext.current
    // The chosen preset lives only in this composition, not in the view model. It reaches the
    // model only through start, and because remember is not saveable it resets to
    // FOCUS_DEFAULT_MINUTES on recreation.
    var preset by remember { mutableStateOf(FOCUS_DEFAULT_MINUTES) }
    // Set by the abandon button and cleared by either dialog button or a dismiss, so the dialog
    // shows only between those events.
    var confirmAbandon by remember { mutableStateOf(false) }

    // 挂载：绑定任务
    LaunchedEffect(taskId) { model.attach(taskId) }
    // 1s tick（驱动剩余时间逐秒刷新）
    LaunchedEffect(Unit) { while (true) { delay(1_000L); model.tick() } }
    // toast
    LaunchedEffect(ui.toast) {
        // Consuming right after showing lets the model set the same message again later, because
        // the key goes back to null first and then changes again.
        ui.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            model.consumeToast()
        }
    }
    // Keyed on Unit, so onLeave runs once, when the screen is removed, and not on recomposition.
    DisposableEffect(Unit) { onDispose { model.onLeave() } } // 离开专注页时通知 ViewModel
    // Stops sound unconditionally on exit, because the noisePlaying effect below no longer runs
    // once the screen is gone.
    DisposableEffect(Unit) { onDispose { NoiseEngine.stop() } }

    // 白噪音：仅 running && type != off && volume > 0 时出声，暂停/结束即停
    val noisePlaying = noise.type != "off" && noise.volume > 0 && ui.state == "running"
    // Restarts whenever play state, type or volume changes, so dragging the slider during a
    // running session re-applies the volume live.
    LaunchedEffect(noisePlaying, noise.type, noise.volume) {
        NoiseEngine.apply(noise.type, noise.volume, noisePlaying)
    }

    // Falls back in order: the loaded task title, then a generic task label when taskId is
    // positive but the title is empty, then the free-focus label when taskId is 0 or below.
    val title = if (ui.taskTitle.isNotEmpty()) ui.taskTitle
        else if (ui.taskId > 0L) "任务专注" else "自由专注"
    // Integer division truncates, so elapsed time just short of two FOCUS_MS_PER_MINUTE units
    // shows 1 minute here and in the dialog.
    val doneMin = (ui.elapsedMs / FOCUS_MS_PER_MINUTE).toInt()

    // In fullScreen mode the status-bar inset is skipped, and the back control below is hidden as
    // well.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .then(if (fullScreen) Modifier else Modifier.statusBarsPadding()),
    ) {
        // ── 顶部 bar ：返回（仅非 fullScreen）+ 标题 + 计划时长 ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.md, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The touchRow minimum height gives the back text a full-size tap target.
            if (!fullScreen) {
                Box(
                    Modifier
                        .heightIn(min = Dimens.touchRow)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("返回", color = c.textSecondary, fontSize = 15.sp)
                }
            }
            // The two equal weights split the free space, so the title sits midway between the
            // back control (or the row start) and the plan text, not at the exact screen centre.
            Spacer(Modifier.weight(1f))
            Text(title, color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("计划 ${ui.planMinutes} 分钟", color = c.textTertiary, fontSize = 13.sp)
        }

        // ── 圆环 + 剩余时间 ──
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The ring gets raw progress, formatted remaining time and a localized state
                // label, all taken from the same ui snapshot.
                FocusRing(
                    progress = ui.progress,
                    remain = formatRemain(ui.remainMs),
                    status = statusLabel(ui.state),
                )
                Text(
                    "已专注 $doneMin 分钟 / 计划 ${ui.planMinutes} 分钟",
                    modifier = Modifier.padding(top = Dimens.lg),
                    color = c.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }

        // ── 预设 chips（仅未 active 时显示）──
        if (!ui.active) {
            // The chips render only while no session is active, so the preset cannot change in
            // mid-session.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.md),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Selection compares each preset value with the local preset; tapping only updates
                // local state and starts nothing.
                FOCUS_PRESETS.forEach { p ->
                    PresetChip(
                        label = "${p} 分钟",
                        selected = preset == p,
                        onClick = { preset = p },
                    )
                }
            }
            Spacer(Modifier.height(Dimens.md))
        }

        // ── 主按钮 ＋ 结束本次 ──
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.md),
        ) {
            // Any state other than running or paused, including idle and finished, shows the start
            // button, which uses the currently selected preset.
            when (ui.state) {
                "running" -> PrimaryButton("暂停", onClick = model::pause)
                "paused" -> PrimaryButton("继续", onClick = model::resume)
                else -> PrimaryButton("开始专注", onClick = { model.start(preset) })
            }
            // The abandon control appears only for an active session, matching when the chips are
            // hidden.
            if (ui.active) {
                Spacer(Modifier.height(Dimens.sm))
                SecondaryButton("结束本次专注") { confirmAbandon = true }
            }
        }

        // ── 白噪音 ──
        NoisePanel(
            prefs = noise,
            onTypeChange = { ServiceLocator.settings.setNoiseType(it) },
            onVolumeChange = { ServiceLocator.settings.setNoiseVolume(it) },
        )

        // ── 今日专注 ──
        Text(
            "今日 ${ui.todaySessions} 次 · ${ui.todayMinutes} 分钟",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Dimens.lg),
            color = c.textTertiary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }

    // ── 结束本次确认对话框 ──
    if (confirmAbandon) {
        // Confirm calls abandon before closing. Dismissing by either route leaves the session
        // untouched.
        AlertDialog(
            onDismissRequest = { confirmAbandon = false },
            confirmButton = {
                TextButton(onClick = {
                    model.abandon()
                    confirmAbandon = false
                }) { Text("结束并放弃", color = c.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmAbandon = false }) { Text("继续专注", color = c.brand) }
            },
            title = { Text("结束本次专注", color = c.textPrimary, fontSize = 17.sp) },
            text = {
                Text("已专注 $doneMin 分钟，本次专注不会计入时长统计与连续打卡。", color = c.textSecondary, fontSize = 14.sp)
            },
        )
    }
}

/**
 * Unlisted states fall to the ended label, so a new state string from the model still shows text.
 */
private fun statusLabel(state: String): String = when (state) {
    "running" -> "专注中"
    "paused" -> "已暂停"
    "finished" -> "专注完成"
    "idle" -> "准备专注"
    else -> "本次已结束"
}

@Composable
private fun FocusRing(progress: Float, remain: String, status: String) {
    val c = OrdoTokens.colors
    // The ring is a fixed 232 dp square, which the arc geometry below relies on for its centring.
    Box(Modifier.size(232.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 10.dp.toPx()
            // Subtracting the stroke keeps the whole line inside the box. At 10 dp, the diameter
            // is 222 dp and the radius 111 dp, and the outer edge reaches 111 + 5 = 116 dp,
            // exactly half of 232.
            val diameter = size.minDimension - stroke
            drawCircle(
                color = c.divider,
                radius = diameter / 2f,
                style = Stroke(width = stroke),
            )
            // Zero or negative progress draws no arc. Otherwise progress is clamped to 1, so 0.25
            // sweeps 90 degrees clockwise from the top (start angle -90), and values above 1 stop
            // at a full circle.
            if (progress > 0f) {
                val sweep = progress.coerceIn(0f, 1f) * 360f
                // Offsetting by half the stroke makes the arc's bounding square match the
                // background circle, so the two strokes overlap exactly.
                val inset = stroke / 2f
                drawArc(
                    color = c.brand,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(diameter, diameter),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                remain,
                color = c.textPrimary,
                fontSize = 44.sp,
                fontWeight = FontWeight.Light,
            )
            Text(status, modifier = Modifier.padding(top = 6.dp), color = c.textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
private fun PresetChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    // The first padding is the gap between chips, outside the clipped background. The last padding
    // is the inner spacing drawn on the chip colour.
    Text(
        label,
        modifier = Modifier
            .padding(horizontal = Dimens.xs)
            .clip(RoundedCornerShape(Dimens.radiusChip))
            .background(if (selected) c.brandLight else c.bgCard)
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.md, vertical = Dimens.sm),
        color = if (selected) c.brand else c.textSecondary,
        fontSize = 13.sp,
    )
}

@Composable
private fun PrimaryButton(label: String, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    // Clipping before background and clickable rounds both the fill and the ripple to the button
    // shape.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.radiusButton))
            .background(c.brand)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun SecondaryButton(label: String, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.radiusButton))
            .background(c.bgCard)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = c.textSecondary, fontSize = 15.sp)
    }
}

@Composable
private fun NoiseChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    // The outer Box keeps the touchRow height as the tap area while the visible pill stays small.
    Box(
        Modifier
            .heightIn(min = Dimens.touchRow)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.radiusChip))
                .background(if (selected) c.brand else c.bgInput)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (selected) Color.White else c.textSecondary,
            fontSize = 12.sp,
        )
    }
}

// 白噪音面板：类型 chips + 音量 Slider
@Composable
private fun NoisePanel(
    prefs: NoisePrefs,
    onTypeChange: (String) -> Unit,
    onVolumeChange: (Double) -> Unit,
) {
    val c = OrdoTokens.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.md)
            .clip(RoundedCornerShape(Dimens.radiusCard))
            .background(c.bgCard)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The header shows the current type's label from noiseLabel next to the section title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("白噪音", color = c.textPrimary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(noiseLabel(prefs.type), color = c.textTertiary, fontSize = 12.sp)
        }
        // 类型 chips
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // off gets its label locally, and every other entry in NOISE_TYPES is labelled by
            // noiseLabel. Tapping only reports the type upward; the selected state comes back
            // through prefs.
            NOISE_TYPES.forEach { t ->
                NoiseChip(
                    label = if (t == "off") "关闭" else noiseLabel(t),
                    selected = prefs.type == t,
                    onClick = { onTypeChange(t) },
                )
            }
        }
        // 音量行
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("音量", color = c.textSecondary, fontSize = 12.sp)
            // Material3 Slider defaults to the range 0f..1f, so volume is treated as a 0–1
            // fraction and converted between Float and Double. The slider is disabled while the
            // type is off.
            Slider(
                value = prefs.volume.toFloat(),
                onValueChange = { onVolumeChange(it.toDouble()) },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                enabled = prefs.type != "off",
            )
            // Shows the fraction as a whole percent; for example, 0.355 gives Math.round(35.5),
            // which is 36%.
            Text("${Math.round(prefs.volume * 100)}%", color = c.textTertiary, fontSize = 12.sp)
        }
        Text(
            "计时开始后才出声，暂停 / 结束即停；声音实时合成，不占存储。",
            color = c.textTertiary,
            fontSize = 10.sp,
        )
    }
}
