/*
 * Builds the rule chain the UI tests share and the helpers they call on the compose rule. The
 * chain resets the static database and view-model factory, runs an optional setUp hook, then lets
 * the compose rule launch MainActivity. The helpers click, type and wait through Compose
 * semantics. until idles Robolectric's paused main looper on every poll, so coroutines posted
 * there resume while the test thread waits.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import com.example.ui.MainViewModel

/**
 * AppDatabase keeps its instance in a static that outlives one Robolectric test, while each test
 * gets a fresh app data folder: drop it before MainActivity starts, so each start seeds anew. The
 * default view-model factory keeps the first test's Application in a static too, so a later test's
 * MainViewModel would read that test's preferences and database: drop it as well.
 */
class FreshDatabaseRule : ExternalResource() {
    override fun before() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity started as the launcher starts it, on a fresh database; [setUp] runs just before. */
fun mainActivityRule(setUp: (Description) -> Unit = {}): Pair<TestRule, MainRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    // A rule of its own so setUp receives the test's Description after the reset and before the
    // activity launches.
    val before = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                setUp(description)
                base.evaluate()
            }
        }
    }
    // Outermost first: the reset, then setUp, then the compose rule; the pair gives the chain to
    // register as a rule and the compose rule to use.
    return RuleChain.outerRule(FreshDatabaseRule()).around(before).around(compose) to compose
}

/**
 * Asks the activity's own ViewModelStore, so it is the same MainViewModel instance the screen
 * uses.
 */
val MainRule.viewModel get() = activity.run { ViewModelProvider(this)[MainViewModel::class.java] }

/** Waits for work on other threads; the main looper runs in between, where coroutines resume. */
fun MainRule.until(condition: () -> Boolean) {
    // Polls for up to 10 s and throws on timeout.
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    waitForIdle()
}

/** Clicks a node through its click action, wherever it sits (off screen, under a snackbar). */
fun MainRule.tap(node: SemanticsNodeInteraction) {
    node.performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

fun MainRule.tap(tag: String) = tap(onNodeWithTag(tag))

/**
 * Scrolls the field into view first, then replaces all of its text rather than appending.
 */
fun MainRule.type(tag: String, text: String) = onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

/** Waits for a text anywhere on screen, e.g. a snackbar message. */
fun MainRule.awaitText(text: String) = until {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until the first-start seeding (4 folders, 2 sample documents) is visible to the app. */
fun MainRule.awaitSeed() {
    val repository = viewModel.repository
    waitUntil(10_000) {
        // Reads the repository directly rather than the screen, blocking on each flow's first
        // value.
        runBlocking { repository.allFolders.first().size == 4 && repository.allDocuments.first().size == 2 }
    }
}
