/*
 * Persists lock, biometric, theme, colour, referral and cloud-sync settings in one private
 * SharedPreferences file and mirrors most of them in StateFlows that callers collect. Each flow is
 * seeded from the stored value, or from a default when the key is absent, when the object is
 * built. Each setter writes with apply() before updating its flow, so collectors see the change at
 * once while the disk write finishes in the background. Flows change only through this instance's
 * setters, so another instance's flows will not see those changes.
 */
package com.example.data.security

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecurityPreferences(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app, and every getter and setter below
     * shares this one file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("multi_scanner_security_prefs", Context.MODE_PRIVATE)

    /**
     * Lock starts off until set, while biometric and cloud sync default to on.
     */
    private val _isLockEnabled = MutableStateFlow(prefs.getBoolean(KEY_LOCK_ENABLED, false))
    val isLockEnabled: StateFlow<Boolean> = _isLockEnabled.asStateFlow()

    private val _isBiometricEnabled = MutableStateFlow(prefs.getBoolean(KEY_BIOMETRIC_ENABLED, true))
    val isBiometricEnabled: StateFlow<Boolean> = _isBiometricEnabled.asStateFlow()

    /**
     * The elvis fallback repeats the default because getString is typed nullable even when a
     * non-null default is given.
     */
    private val _themeMode = MutableStateFlow(prefs.getString(KEY_THEME_MODE, "SYSTEM") ?: "SYSTEM")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _customColorHex = MutableStateFlow(prefs.getString(KEY_CUSTOM_COLOR, "#6750A4") ?: "#6750A4")
    val customColorHex: StateFlow<String> = _customColorHex.asStateFlow()

    /**
     * Until the first invite, points read 150 and invites 3, because nothing has been stored yet.
     */
    private val _referralPoints = MutableStateFlow(prefs.getInt(KEY_REFERRAL_POINTS, 150))
    val referralPoints: StateFlow<Int> = _referralPoints.asStateFlow()

    private val _inviteCount = MutableStateFlow(prefs.getInt(KEY_INVITE_COUNT, 3))
    val inviteCount: StateFlow<Int> = _inviteCount.asStateFlow()

    private val _cloudSyncEnabled = MutableStateFlow(prefs.getBoolean(KEY_CLOUD_SYNC, true))
    val cloudSyncEnabled: StateFlow<Boolean> = _cloudSyncEnabled.asStateFlow()

    /**
     * The PIN, security question and answer, email and referral code have no flows. Each call
     * reads preferences again and falls back to the default when the key is absent; the answer
     * has none, so it stays empty until one is saved.
     */
    fun getPinCode(): String = prefs.getString(KEY_PIN_CODE, "1234") ?: "1234"

    fun getSecurityQuestion(): String = prefs.getString(KEY_SEC_QUESTION, "En sevdiğiniz öğretmen veya şehir nedir?") ?: "En sevdiğiniz öğretmen veya şehir nedir?"

    fun getSecurityAnswer(): String = prefs.getString(KEY_SEC_ANSWER, "") ?: ""

    fun getUserEmail(): String = prefs.getString(KEY_USER_EMAIL, "user@mail.example") ?: "user@mail.example"

    fun getReferralCode(): String = prefs.getString(KEY_REFERRAL_CODE, "SCAN26-USER") ?: "SCAN26-USER"

    /**
     * Each setter writes the preference first and then updates the flow, so a collector that
     * rereads preferences finds the same value.
     */
    fun setLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_LOCK_ENABLED, enabled).apply()
        _isLockEnabled.value = enabled
    }

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
        _isBiometricEnabled.value = enabled
    }

    /**
     * The PIN is stored as given and has no flow, so readers must call getPinCode again to see the
     * change.
     */
    fun setPinCode(pin: String) {
        prefs.edit().putString(KEY_PIN_CODE, pin).apply()
    }

    /**
     * Only the answer is normalized, not the question. Locale.ROOT stops a Turkish device locale
     * from lowercasing "I" to a dotless i, so "  IZMIR" is stored as "izmir" on any device.
     */
    fun setSecurityQuestionAndAnswer(question: String, answer: String) {
        prefs.edit()
            .putString(KEY_SEC_QUESTION, question)
            .putString(KEY_SEC_ANSWER, answer.trim().lowercase(Locale.ROOT))
            .apply()
    }

    fun setThemeMode(mode: String) {
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
        _themeMode.value = mode
    }

    fun setCustomColorHex(hex: String) {
        prefs.edit().putString(KEY_CUSTOM_COLOR, hex).apply()
        _customColorHex.value = hex
    }

    /**
     * Both values come from the flows, not from disk. Both keys go into one edit, so from the
     * defaults 3 and 150 one call stores 4 and 200 together.
     */
    fun addReferralInvite() {
        val newInvites = _inviteCount.value + 1
        val newPoints = _referralPoints.value + 50
        prefs.edit()
            .putInt(KEY_INVITE_COUNT, newInvites)
            .putInt(KEY_REFERRAL_POINTS, newPoints)
            .apply()
        _inviteCount.value = newInvites
        _referralPoints.value = newPoints
    }

    fun setCloudSyncEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CLOUD_SYNC, enabled).apply()
        _cloudSyncEnabled.value = enabled
    }

    fun verifySecurityAnswer(input: String): Boolean {
        // The stored answer is lowercased again because values not written by this setter may not
        // be normalized. For example, " Ankara " matches "ankara". Until an answer is saved, none
        // matches.
        val stored = getSecurityAnswer()
        return stored.isNotEmpty() && input.trim().lowercase(Locale.ROOT) == stored.lowercase(Locale.ROOT)
    }

    /**
     * Stored data is looked up by these strings, so renaming one makes the value saved under the
     * old key unreadable.
     */
    companion object {
        private const val KEY_LOCK_ENABLED = "key_lock_enabled"
        private const val KEY_BIOMETRIC_ENABLED = "key_biometric_enabled"
        private const val KEY_PIN_CODE = "key_pin_code"
        private const val KEY_SEC_QUESTION = "key_sec_question"
        private const val KEY_SEC_ANSWER = "key_sec_answer"
        private const val KEY_USER_EMAIL = "key_user_email"
        private const val KEY_THEME_MODE = "key_theme_mode"
        private const val KEY_CUSTOM_COLOR = "key_custom_color"
        private const val KEY_REFERRAL_POINTS = "key_referral_points"
        private const val KEY_INVITE_COUNT = "key_invite_count"
        private const val KEY_REFERRAL_CODE = "key_referral_code"
        private const val KEY_CLOUD_SYNC = "key_cloud_sync"
    }
}
