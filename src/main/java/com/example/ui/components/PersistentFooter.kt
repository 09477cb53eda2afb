/*
 * Draws one centred line of small text across the full width at the bottom of a screen, on the
 * surface colour.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The copyright line under the navigation bar, the same one the PDF and Word exports carry. It is
 * the lowest element, so it keeps clear of the system navigation bar.
 */
@Composable
fun PersistentFooter() {
    // background comes before navigationBarsPadding, so the surface colour also fills the inset
    // behind the navigation bar, while the text and its 4 dp padding sit above that inset.
    Text(
        text = "© 2026 Acme Docs",
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .navigationBarsPadding()
            .padding(vertical = 4.dp)
            .testTag("persistent_footer"),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}
