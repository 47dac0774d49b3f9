/*
 * Shows the live location tracker screen: it reads four state flows from a Hilt-provided
 * TrackViewModel and recomposes whenever any of them emits. The latest fix goes to LocationCard,
 * and the collected points go to TrackCanvas. One button starts or stops recording, and another
 * clears the recorded track. A hint appears while there is no location yet.
 */
package com.dorbevia.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * The view model defaults to the Hilt instance for this screen. onBack defaults to a no-op, so the
 * back arrow does nothing unless the caller passes a handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: TrackViewModel = hiltViewModel(),
    onRequestPermission: () -> Unit,
    onBack: () -> Unit = {}
) {
    // collectAsState with no initial value reads each StateFlow's current value right away, so the
    // first frame already shows real state.
    val latest by viewModel.latest.collectAsState()
    val isTracking by viewModel.isTracking.collectAsState()
    val points by viewModel.points.collectAsState()
    val count by viewModel.count.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("虫自动定位") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            LocationCard(latest, onRequestPermission)

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One button both starts and stops tracking. The click uses isTracking as it was
                // at the last recomposition, and the label flips only once the view model updates
                // that flow.
                Button(
                    onClick = {
                        if (isTracking) viewModel.stopTracking() else viewModel.startTracking()
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        if (isTracking) "停止记录" else "开始记录"
                    )
                }

                // Clearing is offered whether or not tracking is running.
                OutlinedButton(
                    onClick = {
                        viewModel.clearTrack()
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("清空轨迹") }
            }

            // The count comes from its own flow rather than from the size of points.
            Text("已记录轨迹点：$count", style = MaterialTheme.typography.labelMedium)
            TrackCanvas(points)

            // Shown only while latest is null, meaning no fix has arrived yet.
            if (latest == null) {
                Text(
                    "暂无定位数据。请确认已授予定位权限并开启 GPS/网络定位，然后点「开始记录」。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
