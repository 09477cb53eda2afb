/*
 * Shows an alert dialog for the camera permission, with one flag choosing between the texts for a
 * first request and the texts for guidance after a refusal. The dialog holds no state of its own.
 * Both buttons only call back, so the caller decides what the confirm button does and whether the
 * dialog stays shown after either tap.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Asks for the camera permission. After a denial ([isDeniedPermanently]) the text explains how to
 * allow the camera in the system settings, since the system may no longer show its own request.
 */
@Composable
fun CameraPermissionDialog(isDeniedPermanently: Boolean, onRequestPermission: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog, the back action and the Vazgeç button all end in onDismiss.
    AlertDialog(
        modifier = Modifier.testTag("camera_permission_dialog"),
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.CameraAlt, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
        title = { Text(if (isDeniedPermanently) "Kamera İzni Reddedildi" else "Kamera İzni Gerekli") },
        text = {
            Text(
                if (isDeniedPermanently) {
                    "Kamera izni reddedildi. Belgeleri kamerayla taramak için telefonunuzun Ayarlar > Uygulamalar > MULTI-SCANNER 26 > İzinler bölümünden Kamera iznini açın."
                } else {
                    "Belgeleri kamerayla tarayıp metne dönüştürebilmek için kamera erişimine izin vermeniz gerekiyor."
                }
            )
        },
        confirmButton = {
            Button(onClick = onRequestPermission, modifier = Modifier.testTag("camera_permission_request")) {
                // The confirm button always calls onRequestPermission and only its label changes,
                // so handling a tap after a lasting denial is left to the caller.
                Text(if (isDeniedPermanently) "Tekrar Dene" else "İzin Ver")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Vazgeç") }
        }
    )
}
