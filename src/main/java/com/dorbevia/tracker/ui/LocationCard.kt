/*
 * Shows the latest fix in a card with coordinates, accuracy and provider, or a note that there is
 * none yet. The card always shows a button that passes the permission request to its caller.
 */
package com.dorbevia.tracker.ui

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The latest fix, or a note that there is none, with the permission button. */
@Composable
fun LocationCard(latest: Location?, onRequestPermission: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("最新定位", style = MaterialTheme.typography.titleMedium)
            if (latest == null) {
                Text("尚未获取到定位")
            } else {
                // Six decimals of a degree is about 0.11 m of latitude, so 39.9042 shows as
                // 39.904200. format uses the default locale, so the decimal separator may be a
                // comma.
                Text("纬度：%.6f".format(latest.latitude))
                Text("经度：%.6f".format(latest.longitude))
                Text("精度：%.1f m · 来源：%s".format(latest.accuracy, latest.provider ?: "unknown"))
            }
            OutlinedButton(onClick = onRequestPermission) { Text("授予定位权限") }
        }
    }
}
