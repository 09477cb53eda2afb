/*
 * Lays out a full-width bar with the app logo, a name and a status line, followed by two icon
 * buttons at the trailing end. It keeps no state: the lock flag picks the subtitle, the lock icon,
 * its tint and its spoken description, and each button passes its tap straight to a callback. The
 * test tags on the bar and its buttons give UI tests fixed handles to find them by.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The title bar shown above every screen. [isLockEnabled] tells whether the app lock is turned on
 * (MainApp passes the lock preference), so the lock icon shows the setting, not the current state.
 */
@Composable
fun PersistentHeader(isLockEnabled: Boolean, onShareWithFriend: () -> Unit, onLockApp: () -> Unit) {
    // A tonal elevation of 2 dp shifts the surface colour slightly toward the theme's surface
    // tint, which sets the bar apart from the content below it.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("persistent_header"),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp
    ) {
        // The activity draws edge to edge, so the bar keeps clear of the status bar itself.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo is clipped to rounded corners at 36 dp, and screen readers read out its
            // description.
            Image(
                painter = painterResource(com.example.R.drawable.ic_scanner_logo),
                contentDescription = "Uygulama logosu",
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the logo and the two
            // buttons, which pushes the buttons to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "MULTI-SCANNER 26",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                // States the lock setting in words, matching the icon on the right.
                Text(
                    text = if (isLockEnabled) "Uygulama kilidi etkin" else "Uygulama kilidi kapalı",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Invites a friend; the view model counts the invite.
            IconButton(onClick = onShareWithFriend, modifier = Modifier.testTag("header_share_button")) {
                Icon(Icons.Default.Share, contentDescription = "Arkadaşına öner", tint = MaterialTheme.colorScheme.primary)
            }
            // Opens the security settings; the icon is closed while the lock is on.
            IconButton(onClick = onLockApp, modifier = Modifier.testTag("header_lock_button")) {
                // The description changes with the flag, so screen readers announce both the lock
                // setting and that the button leads to the security settings.
                Icon(
                    imageVector = if (isLockEnabled) Icons.Default.Lock else Icons.Default.LockOpen,
                    contentDescription = if (isLockEnabled) "Kilit etkin - güvenlik ayarları" else "Kilit kapalı - güvenlik ayarları",
                    tint = if (isLockEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
