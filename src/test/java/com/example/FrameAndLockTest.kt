/*
 * Starts MainActivity with the lock preference already written and checks the lock screen. A
 * correct PIN opens the app, while an empty or wrong PIN and an answer that was never saved do
 * not. With the lock off, the header, the footer and both header buttons are checked. The two
 * MainRule extensions type into the lock screen's fields by test tag and press its buttons.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.security.SecurityPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Types the PIN into the lock field and then presses unlock; the outcome is left for the caller to
 * assert.
 */
internal fun MainRule.unlockWith(pin: String) {
    type("lock_pin_field", pin)
    tap("lock_unlock_button")
}

/** Unlocks through "forgot PIN": the stored [question] is shown, and [answer] is typed to it. */
internal fun MainRule.unlockWithAnswer(question: String, answer: String) {
    tap("lock_forgot_button")
    onNodeWithText(question).assertIsDisplayed()
    type("lock_answer_field", answer)
    tap("lock_answer_button")
}

/** Header, footer and the lock screen, started as the launcher starts the app. */
@RunWith(AndroidJUnit4::class)
class FrameAndLockTest {
    // The lock preference is written before MainActivity starts: on, except for the lockOff test.
    private val rules = mainActivityRule { description ->
        SecurityPreferences(ApplicationProvider.getApplicationContext())
            .setLockEnabled(!description.methodName.startsWith("lockOff"))
    }

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    @Test
    fun lockOnStartShowsLockScreenAndRightPinOpens() {
        rule.onNodeWithTag("security_lock_screen").assertIsDisplayed()
        rule.onNodeWithTag("main_navigation_bar").assertDoesNotExist()
        // This PIN is accepted here, and afterwards the header reports the lock as enabled.
        rule.unlockWith("1234")
        rule.onNodeWithTag("security_lock_screen").assertDoesNotExist()
        rule.onNodeWithTag("main_navigation_bar").assertIsDisplayed()
        rule.onNodeWithText("Uygulama kilidi etkin").assertIsDisplayed()
    }

    @Test
    fun emptyAndWrongPinAreRefused() {
        // Pressing unlock with nothing typed gives the prompt message, not the wrong-PIN one.
        rule.tap("lock_unlock_button")
        rule.onNodeWithText("Lütfen PIN kodunuzu girin.").assertIsDisplayed()
        rule.unlockWith("9999")
        rule.onNodeWithText("Hatalı PIN kodu! Lütfen tekrar deneyin.").assertIsDisplayed()
        rule.onNodeWithTag("security_lock_screen").assertIsDisplayed()
        // The view model's lock state also stays true after the refusal, not only the screen.
        assertTrue(rule.viewModel.isAppLocked.value)
    }

    /** No answer was ever saved (Settings' test saves one and opens with it): none opens the app. */
    @Test
    fun securityAnswerNeverSavedOpensNothing() {
        rule.unlockWithAnswer("En sevdiğiniz öğretmen veya şehir nedir?", "ankara")
        rule.onNodeWithText("Güvenlik cevabı hatalı!").assertIsDisplayed()
        // Clearing the field and submitting again is refused with the same message.
        rule.type("lock_answer_field", "")
        rule.tap("lock_answer_button")
        rule.onNodeWithText("Güvenlik cevabı hatalı!").assertIsDisplayed()
        rule.onNodeWithTag("main_navigation_bar").assertDoesNotExist()
    }

    @Test
    fun lockOffShowsAppWithHeaderAndFooter() {
        rule.onNodeWithTag("security_lock_screen").assertDoesNotExist()
        rule.onNodeWithText("MULTI-SCANNER 26").assertIsDisplayed()
        rule.onNodeWithText("Uygulama kilidi kapalı").assertIsDisplayed()
        rule.onNodeWithText("© 2026 Acme Docs").assertIsDisplayed()
        // The header's share invites a friend and counts it; its lock button opens Settings.
        rule.onNodeWithTag("header_share_button").performClick()
        // One tap on the header's share is expected to leave the view model's invite count at 4.
        assertEquals(4, rule.viewModel.securityPrefs.inviteCount.value)
        rule.onNodeWithTag("header_lock_button").performClick()
        rule.onNodeWithTag("settings_lock_switch").assertIsDisplayed()
    }
}
