/*
 * The scanner of a pass QR: while it is shown, the camera's frames go to QrCodeAnalyzer (zxing),
 * and the first code read is handed to onCode on the main thread. The camera is PhoneCamera.
 */
package com.valmevia.dir.android

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun QrScannerView(onCode: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val deliver by rememberUpdatedState(onCode)
    DisposableEffect(Unit) {
        val main = Handler(Looper.getMainLooper())
        var read = false
        // Frames keep coming until the view closes; only the first code read counts.
        val camera = PhoneCamera.open(QrCodeAnalyzer { code -> main.post { if (!read) { read = true; deliver(code) } } })
        onDispose { camera.close() }
    }
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.QrCodeScanner, null, Modifier.size(120.dp))
        Text("Usmerite kamero v QR kodo prepustnice.")
        OutlinedButton(onClose) { Text("Zapri kamero") }
    }
}
