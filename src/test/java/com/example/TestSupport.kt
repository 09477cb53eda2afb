package com.example

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/**
 * AppDatabase keeps its instance in a static that outlives one Robolectric test, while each test
 * gets a fresh app data folder: drop it before MainActivity starts, so each start seeds anew.
 */
class FreshDatabaseRule : ExternalResource() {
    override fun before() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity started as the launcher starts it, on a fresh database; [before] runs first. */
fun mainActivityRule(before: TestRule = FreshDatabaseRule()): Pair<TestRule, MainRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    return RuleChain.outerRule(FreshDatabaseRule()).around(before).around(compose) to compose
}

val MainRule.viewModel get() = activity.run {
    androidx.lifecycle.ViewModelProvider(this)[com.example.ui.MainViewModel::class.java]
}

/** Waits until the first-start seeding (4 folders, 2 sample documents) is visible to the app. */
fun MainRule.awaitSeed() {
    val repository = viewModel.repository
    waitUntil(10_000) {
        runBlocking { repository.allFolders.first().size == 4 && repository.allDocuments.first().size == 2 }
    }
}
