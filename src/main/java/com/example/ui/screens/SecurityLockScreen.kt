/*
 * Shows the lock screen and unlocks it in one of three ways, each ending in the same
 * onAuthenticated callback. The PIN field is compared with the stored PIN on each tap. The
 * forgot-PIN section sends the typed answer to verifySecurityAnswer. On Android 9 and later, while
 * biometrics are enabled, startBiometricPrompt runs the platform dialog and reports failure back
 * through an error-message lambda. All typing state is local and held with remember only, so it is
 * lost if the composable leaves the composition. A single errorMessage slot is shared by all three
 * paths and is cleared whenever the user types or toggles the forgot section.
 */
package com.example.ui.screens

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.security.SecurityPreferences

/**
 * Replaces the whole UI while the app is locked. The stored PIN, the answer to the security
 * question or (while enabled) the platform's biometric prompt call [onAuthenticated]; anything else
 * keeps the app locked and shows why.
 */
@Composable
fun SecurityLockScreen(securityPrefs: SecurityPreferences, onAuthenticated: () -> Unit) {
    val context = LocalContext.current
    val isBiometricEnabled by securityPrefs.isBiometricEnabled.collectAsState()

    // The PIN, the answer, the forgot toggle and the error live only in this composition, so
    // nothing typed is written anywhere until a check runs.
    var pin by remember { mutableStateOf("") }
    var showForgotPin by remember { mutableStateOf(false) }
    var answer by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Surface(modifier = Modifier.fillMaxSize().testTag("security_lock_screen"), color = MaterialTheme.colorScheme.background) {
        // MainApp shows this without its Scaffold, so the screen keeps clear of the system bars
        // and the keyboard itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(64.dp))
            Spacer(modifier = Modifier.height(16.dp))
            Text("MULTI-SCANNER 26 Kilitli", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            Text(
                "Devam etmek için PIN kodunuzu girin.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))

            // The NumberPassword keyboard only suggests digits; the field accepts any text, and
            // the comparison below is exact string equality.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it; errorMessage = null },
                label = { Text("PIN Kodu") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth().testTag("lock_pin_field")
            )
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = {
                    // An empty PIN never unlocks, whatever is stored.
                    when {
                        pin.isEmpty() -> errorMessage = "Lütfen PIN kodunuzu girin."
                        // The stored PIN is fetched on each tap, so a PIN changed in Settings
                        // takes effect at once. Example: stored "1234", typed "01234" is a
                        // mismatch.
                        pin == securityPrefs.getPinCode() -> onAuthenticated()
                        else -> {
                            errorMessage = "Hatalı PIN kodu! Lütfen tekrar deneyin."
                            // A wrong PIN clears the field, so the next try starts empty, while
                            // the error stays until the user types again.
                            pin = ""
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("lock_unlock_button")
            ) {
                Text("Kilidi Aç")
            }

            // Only one message shows at a time; whichever path set it last wins.
            errorMessage?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("lock_error_text"))
            }

            // BiometricPrompt exists from Android 9 (API 28); older devices use the PIN only.
            if (isBiometricEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Spacer(modifier = Modifier.height(12.dp))
                // isBiometricEnabled is collected as state, so turning it off elsewhere removes
                // this button without leaving the screen.
                OutlinedButton(
                    onClick = {
                        startBiometricPrompt(context, onAuthenticated) { errorMessage = it }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("lock_biometric_button")
                ) {
                    Icon(Icons.Default.Fingerprint, contentDescription = null)
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("Biyometrik ile Aç")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Toggling hides or shows the question section, and clears a stale error from the
            // other path. The typed answer is kept when the section is hidden.
            TextButton(
                onClick = { showForgotPin = !showForgotPin; errorMessage = null },
                modifier = Modifier.testTag("lock_forgot_button")
            ) {
                Text("PIN'imi unuttum")
            }

            if (showForgotPin) {
                // The question is read when shown, so one changed in Settings appears here.
                Text(
                    securityPrefs.getSecurityQuestion(),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag("lock_security_question")
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The answer field is not masked, unlike the PIN field.
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it; errorMessage = null },
                    label = { Text("Güvenlik Cevabı") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("lock_answer_field")
                )
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        // verifySecurityAnswer ignores case and surrounding spaces.
                        if (securityPrefs.verifySecurityAnswer(answer)) {
                            // A correct answer unlocks just as the PIN does; the stored PIN is
                            // left unchanged.
                            onAuthenticated()
                        } else {
                            // A wrong answer keeps the text in the field so it can be corrected,
                            // unlike the PIN path.
                            errorMessage = "Güvenlik cevabı hatalı!"
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("lock_answer_button")
                ) {
                    Text("Cevapla ve Kilidi Aç")
                }
            }
        }
    }
}

/**
 * Starts the platform's biometric dialog (android.hardware.biometrics, no extra library). Only a
 * successful authentication unlocks; errors and cancelling keep the lock screen with a message.
 */
@RequiresApi(Build.VERSION_CODES.P)
private fun startBiometricPrompt(context: Context, onSuccess: () -> Unit, onError: (String) -> Unit) {
    // Context.mainExecutor also requires API 28, so the callbacks below run on the main thread,
    // where updating errorMessage is allowed.
    val executor = context.mainExecutor
    val prompt = BiometricPrompt.Builder(context)
        .setTitle("Biyometrik Doğrulama")
        .setSubtitle("MULTI-SCANNER 26 kilidini açmak için kimliğinizi doğrulayın")
        // The negative button only closes the dialog; the PIN field stays available.
        .setNegativeButton("PIN Kullan", executor) { _, _ -> }
        .build()
    // A new CancellationSignal is made per tap and is never cancelled. A face or finger that is
    // not recognised goes to onAuthenticationFailed, which is not overridden, so the dialog stays
    // open for another try and no message is shown.
    prompt.authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
            onSuccess()
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
            // Falls back to the numeric code when the platform gives no text, for example
            // "Biyometrik doğrulama başarısız: 7".
            onError("Biyometrik doğrulama başarısız: ${errString ?: errorCode}")
        }
    })
}
