/*
 * Shows the referral screen: the user's code, two counters and a share button. The points and
 * invite counts come from StateFlows in securityPrefs, so they redraw whenever those flows emit.
 * The code itself is read with a plain call on each recomposition. The only action goes to the
 * view model's shareAppWithFriend with the current Context, and the counters then change through
 * those same flows. ReferralStat draws one counter card and is used twice with the same look,
 * differing only in its label, value and test tag.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel

/**
 * The user's referral code with the points and invites collected so far. Sharing counts the
 * invite at once (1 invite, 50 points), so both numbers update as soon as the share sheet opens.
 */
@Composable
fun ReferralScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // collectAsState subscribes only while this screen is in the composition and starts from the
    // flow's current value, so the cards never show an empty state.
    val points by viewModel.securityPrefs.referralPoints.collectAsState()
    val invites by viewModel.securityPrefs.inviteCount.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Arkadaşını Davet Et", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        Text(
            "Davet kodunu paylaş, her davet için 50 puan kazan.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Davet Kodunuz", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
                // getReferralCode is a plain call, not a flow, so a new code appears only when
                // something else makes this screen recompose.
                Text(
                    viewModel.securityPrefs.getReferralCode(),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.testTag("referral_code")
                )
            }
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            // Both cards get weight(1f), so they split the row's width evenly after the 12 dp
            // spacer, whatever the length of the numbers.
            ReferralStat(label = "Puan", value = points, tag = "referral_points", modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.width(12.dp))
            ReferralStat(label = "Davet", value = invites, tag = "referral_invites", modifier = Modifier.weight(1f))
        }

        // The composable's Context is passed in because shareAppWithFriend needs one to start the
        // share.
        Button(
            onClick = { viewModel.shareAppWithFriend(context) },
            modifier = Modifier.fillMaxWidth().testTag("referral_share_button")
        ) {
            Icon(Icons.Default.Share, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Arkadaşımla Paylaş")
        }
    }
}

/**
 * Draws one counter card. Only the number carries the test tag, so tests can read the value
 * without the label; the number is the Int's plain toString, with no grouping, so 1250 shows as
 * "1250".
 */
@Composable
private fun ReferralStat(label: String, value: Int, tag: String, modifier: Modifier) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                value.toString(),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.testTag(tag)
            )
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
