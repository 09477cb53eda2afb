/*
 * Starts MainActivity through mainActivityRule and waits for the first-start seeding, then for
 * Compose to go idle. It prints every text on the first screen and checks that the header, the
 * scanner tab, the footer and the five-tab navigation bar are shown.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: MainActivity under Robolectric. It prints what the first screen shows. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * rules.first is registered with JUnit as the rule chain, and rules.second is the MainRule the
     * test drives.
     */
    private val rules = mainActivityRule()

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    @Test
    fun startSeedsAndShowsScannerTabWithFrame() {
        rule.awaitSeed()
        rule.waitForIdle()
        // An empty substring matches any node that carries text, and the unmerged tree keeps the
        // texts of nested nodes apart.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("== First screen ==")
        texts.forEach { println(it) }
        rule.onNodeWithTag("persistent_header").assertIsDisplayed()
        rule.onNodeWithText("Belge Tara").assertIsDisplayed()
        rule.onNodeWithText("© 2026 Acme Docs").assertIsDisplayed()
        rule.onNodeWithTag("main_navigation_bar").assertIsDisplayed()
        listOf("TARA", "PDF'LER", "KLASÖR", "REFERANS", "AYARLAR").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }
}
