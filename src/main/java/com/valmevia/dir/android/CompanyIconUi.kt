/*
 * Shows a company's icon as a circular image. It prefers a locally picked image whose content URI
 * is stored per org in private shared preferences, then the org's embedded base64 PNG, then the
 * name's first two letters. companyIconUri reads the stored URI and listens for preference
 * changes, so both composables recompose when the settings card saves or removes a choice. Each
 * decode first reads only the dimensions, checks them, then decodes again downsampled by a power
 * of two to about 128 px on the longer side.
 */
package com.valmevia.dir.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The key is per org id, and reads, writes and removal all build it here, so each org keeps its
 * own choice.
 */
private fun iconKey(org: Org) = "si-company-${org.id}"
@Composable
private fun companyIconUri(org: Org): String {
    val context = LocalContext.current
    // This file name must match the literal used when saving and removing in CompanyIconSettings,
    // or changes would never be seen here.
    val preferences = remember(context) { context.getSharedPreferences("dir_company_icons", Context.MODE_PRIVATE) }
    val key = iconKey(org)
    // Keyed on the key so switching org re-reads the stored value; an empty string means no local
    // choice.
    var value by remember(key) { mutableStateOf(preferences.getString(key, "").orEmpty()) }
    // The listener copies only changes to this org's key into value, and onDispose unregisters it
    // when the org or composable goes away.
    DisposableEffect(preferences, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, changedKey ->
            if (changedKey == key) value = prefs.getString(key, "").orEmpty()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return value
}

/**
 * Any failure yields null: a non-content scheme, an unopenable stream, out-of-range dimensions or
 * a failed decode.
 */
private fun readCompanyIcon(context: Context, uri: Uri): Bitmap? = runCatching {
    require(uri.scheme == "content")
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are allocated;
    // if the stream cannot be opened they stay unset and the next check fails.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    require(bounds.outWidth in 1..10_000 && bounds.outHeight in 1..10_000)
    // Downsample by powers of two until the longer side is at most 128 px
    var sample = 1
    // Example: a 1000 × 600 image gives 1000, 500, 250, then 125 ≤ 128 at sample 8, so it decodes
    // to about 125 × 75.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 128) sample *= 2
    // A fresh stream is opened because the bounds pass consumed the first one.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()

@Composable
fun CompanyIcon(org: Org, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val selectedUri = companyIconUri(org)
    val bundled = org.iconDataUri
    // Keyed on both sources so a new selection reloads. Resetting to null first shows the initials
    // instead of a stale image while decoding.
    val image by produceState<Bitmap?>(null, selectedUri, bundled) {
        value = null
        value = withContext(Dispatchers.IO) {
            // A locally chosen image wins; otherwise fall back to the portal's embedded PNG
            selectedUri.takeIf { it.isNotBlank() }?.let { readCompanyIcon(context, Uri.parse(it)) }
                ?: runCatching {
                    // Caps the string length before the Base64 decode allocates the bytes.
                    require(bundled.startsWith("data:image/png;base64,") && bundled.length <= 2_800_000)
                    // Everything after the first comma is the base64 payload.
                    val bytes = Base64.decode(bundled.substringAfter(','), Base64.DEFAULT)
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    require(bounds.outWidth in 1..10_000 && bounds.outHeight in 1..10_000)
                    var sample = 1
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 128) sample *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                }.getOrNull()
        }
    }
    Surface(modifier.clip(CircleShape), color = MaterialTheme.colorScheme.secondaryContainer) {
        val loaded = image
        // The org name doubles as the content description.
        if (loaded != null) Image(loaded.asImageBitmap(), org.name, contentScale = ContentScale.Fit)
        else Box(contentAlignment = Alignment.Center) {
            // Fallback initials are the first two characters of the trimmed name, uppercased
            // locale-independently.
            Text(org.name.trim().take(2).uppercase(Locale.ROOT), color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
fun CompanyIconSettings(org: Org) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val selectedUri = companyIconUri(org)
    // Reset per org so an error for one company is not shown for another.
    var invalid by remember(org.id) { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        coroutineScope.launch {
            // Validates with the same decoder CompanyIcon uses, so only images it can display get
            // saved.
            val valid = withContext(Dispatchers.IO) { readCompanyIcon(context, uri) != null }
            if (!valid) { invalid = "Izberite veljavno PNG ali JPEG sliko (največ 10000 × 10000)."; return@launch }
            runCatching {
                // A persistable grant keeps the URI readable after restart. If it throws, nothing
                // is stored and the message below is shown.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Writing the key fires the companyIconUri listener, so every icon for this org
                // updates.
                context.getSharedPreferences("dir_company_icons", Context.MODE_PRIVATE).edit().putString(iconKey(org), uri.toString()).apply()
            }.onSuccess { invalid = null }.onFailure {
                invalid = "Slike ni mogoče trajno odpreti. Izberite drugo datoteko."
            }
        }
    }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CompanyIcon(org, Modifier.size(40.dp))
                Column {
                    Text("Ikona podjetja / favicon", style = MaterialTheme.typography.titleMedium)
                    Text(org.name)
                }
            }
            Text("Privzeto se prikaže ikona ali logotip podjetja iz portala. Tukaj izbrana slika velja samo na tem telefonu; odstranitev obnovi ikono iz portala.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton({ picker.launch(arrayOf("image/png", "image/jpeg")) }) { Text("Izberi ikono iz telefona") }
            if (selectedUri.isNotBlank()) TextButton({
                // Removing the key makes companyIconUri return an empty string, so CompanyIcon
                // falls back to the embedded PNG or initials.
                context.getSharedPreferences("dir_company_icons", Context.MODE_PRIVATE).edit().remove(iconKey(org)).apply()
                invalid = null
            }) { Text("Uporabi ikono iz portala") }
            invalid?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
