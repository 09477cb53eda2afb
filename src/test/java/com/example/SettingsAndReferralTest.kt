/*
 * Exercises the Settings and Referral tabs of MainActivity on a fresh database, plus parseHexColor
 * on its own. Each test opens a tab by its label, acts through test tags and waits for the
 * snackbar text the action posts. It then checks the view model's preferences or reads the
 * repository's folder and document flows once. Restores are fed through restoreFile, which answers
 * the file launcher with a file from a temporary folder. The backup counts rest on the seed of
 * four folders and two documents.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.theme.BentoPrimary
import com.example.ui.theme.parseHexColor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Settings and Referral tabs, reached from the app's start. */
@RunWith(AndroidJUnit4::class)
class SettingsAndReferralTest {
    private val rules = mainActivityRule()

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    /**
     * Holds the JSON files given to the restore launcher; it is emptied after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private fun openTab(label: String) {
        rule.onNodeWithText(label).performClick()
        // Lets the tab switch compose before the next node lookup.
        rule.waitForIdle()
    }

    /**
     * first() takes each flow's current value, so these read the stored rows once rather than
     * follow them.
     */
    private fun folders() = runBlocking { rule.viewModel.repository.allFolders.first() }
    private fun documents() = runBlocking { rule.viewModel.repository.allDocuments.first() }

    /** Picks [json] as the chosen backup file through the Settings tab's file launcher. */
    private fun restoreFile(name: String, json: String) {
        // newFile throws if the name already exists in the folder, so each name is used once per
        // test.
        val file = tmp.newFile(name).apply { writeText(json) }
        rule.tap("restore_file_button")
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun lockOnNewPinAndQuestionThenLockNowAndUnlock() {
        openTab("AYARLAR")
        rule.onNodeWithText("user@mail.example").assertIsDisplayed()
        rule.tap("settings_lock_switch")
        rule.type("settings_new_pin_field", "4321")
        rule.tap("settings_change_pin_button")
        rule.awaitText("PIN kodu güncellendi.")
        rule.type("settings_question_field", "İlk evcil hayvanınızın adı?")
        rule.type("settings_answer_field", "Pamuk")
        rule.tap("settings_save_question_button")
        rule.tap("settings_lock_now_button")
        rule.onNodeWithTag("security_lock_screen").assertIsDisplayed()
        // A PIN other than the new one is refused with a message, and the lock screen stays up for
        // the next try.
        rule.unlockWith("1234")
        rule.onNodeWithText("Hatalı PIN kodu! Lütfen tekrar deneyin.").assertIsDisplayed()
        rule.unlockWith("4321")
        rule.onNodeWithTag("main_navigation_bar").assertIsDisplayed()
        // The new question and answer unlock too.
        rule.tap("settings_lock_now_button")
        // The answer is accepted with a leading space and a lower-case first letter.
        rule.unlockWithAnswer("İlk evcil hayvanınızın adı?", " pamuk")
        rule.onNodeWithTag("main_navigation_bar").assertIsDisplayed()
    }

    @Test
    fun themeAndColourChange() {
        val prefs = rule.viewModel.securityPrefs
        openTab("AYARLAR")
        rule.tap("theme_DARK")
        rule.onNodeWithTag("theme_DARK").assertIsSelected()
        // The selection reaches the preferences as the string DARK.
        assertEquals("DARK", prefs.themeMode.value)
        rule.type("settings_color_hex_field", "#0284C7")
        rule.tap("settings_color_apply_button")
        rule.awaitText("Tema rengi güncellendi: #0284C7")
        assertEquals("#0284C7", prefs.customColorHex.value)
        // A two-digit code is refused with its own message.
        rule.type("settings_color_hex_field", "#12")
        rule.tap("settings_color_apply_button")
        rule.awaitText("Geçersiz renk kodu, varsayılan renk kullanılıyor.")
    }

    @Test
    fun backupSurvivesBadFileAndRestoreLatestDoublesKeepingFolders() {
        rule.awaitSeed()
        openTab("AYARLAR")
        // Disabled while no backup exists yet, as on a fresh data folder.
        rule.onNodeWithTag("restore_latest_button").assertIsNotEnabled()
        rule.tap("backup_now_button")
        // The backup holds exactly the seed: 4 folders and 2 documents.
        rule.awaitText("(4 klasör, 2 belge)")
        // The message can show before the screen has read the backup file again.
        rule.until { runCatching { rule.onNodeWithTag("restore_latest_button").assertIsEnabled() }.isSuccess }
        // A chosen file that is not JSON fails and leaves the latest backup as it was.
        restoreFile("metin.json", "bu bir yedek değil")
        // The JSON parser's exception message is shown as it is, so the test matches its English
        // text.
        rule.awaitText("cannot be converted to JSONObject")
        rule.tap("restore_latest_button")
        rule.awaitText("Son yedekten 4 klasör ve 2 belge başarıyla geri yüklendi!")
        val names = folders().associate { it.id to it.name }
        // Restoring adds the 4 backed-up folders as new rows next to the 4 seeded ones rather than
        // merging them by name: 4 + 4 = 8.
        assertEquals(8, names.size)
        val docs = documents()
        assertEquals(4, docs.size)
        // Each title now has exactly two documents; the destructuring would throw if a group had
        // only one. The two sit in different folders with the same name, so each copy was linked
        // to its own restored folder.
        docs.groupBy { it.title }.values.forEach { (original, copy) ->
            assertNotEquals(original.folderId, copy.folderId)
            assertEquals(names.getValue(original.folderId!!), names.getValue(copy.folderId!!))
        }
    }

    @Test
    fun restoreChosenFileInObjectAndArrayForms() {
        rule.awaitSeed()
        openTab("AYARLAR")
        // The document names its folder by the id 7 from the file; the check below finds it in a
        // folder called Arşiv, whatever id that folder has in the database.
        restoreFile("nesne.json", """{"folders":[{"id":7,"name":"Arşiv"}],"documents":[{"folderId":7,"title":"Nesne Belgesi","originalText":"bir iki"}]}""")
        rule.awaitText("Yedekten 1 klasör ve 1 belge başarıyla geri yüklendi!")
        // A bare array holds only documents, and its body here comes under "text" instead of
        // "originalText".
        restoreFile("dizi.json", """[{"title":"Dizi Belgesi","text":"üç dört"}]""")
        rule.awaitText("Yedekten 0 klasör ve 1 belge başarıyla geri yüklendi!")
        val docs = documents()
        val objectDoc = docs.single { it.title == "Nesne Belgesi" }
        assertEquals("Arşiv", folders().single { it.id == objectDoc.folderId }.name)
        val arrayDoc = docs.single { it.title == "Dizi Belgesi" }
        // The array form names no folder, so the document has none.
        assertNull(arrayDoc.folderId)
        assertEquals("üç dört", arrayDoc.currentText)
    }

    @Test
    fun blankFileShowsError() {
        rule.awaitSeed()
        openTab("AYARLAR")
        // Only whitespace and a newline, which counts as an empty file.
        restoreFile("bos.json", "  \n")
        rule.awaitText("Geri yükleme hatası: Yedek dosyası boş.")
        // Still just the two seeded documents.
        assertEquals(2, documents().size)
    }

    @Test
    fun demoRestoreAddsFolderAndDocument() {
        rule.awaitSeed()
        openTab("AYARLAR")
        rule.tap("restore_demo_button")
        rule.awaitText("Örnek yedek başarıyla geri yüklendi")
        // single() also proves the demo folder is added only once.
        val folder = folders().single { it.name == "KLASÖR - BULUT YEDEK" }
        assertEquals(folder.id, documents().single { it.title == "Buluttan_Geri_Yuklenen_Sozlesme" }.folderId)
    }

    @Test
    fun referralShareCountsOneInvite() {
        openTab("REFERANS")
        rule.onNodeWithTag("referral_code").assertTextEquals("SCAN26-USER")
        // 3 invites before any share.
        rule.onNodeWithTag("referral_invites").assertTextEquals("3")
        rule.tap("referral_share_button")
        rule.onNodeWithTag("referral_invites").assertTextEquals("4")
        rule.onNodeWithTag("referral_points").assertTextEquals("200")
        // The share goes out as a chooser through startActivity, not for a result.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun parseHexColorReadsThreeSixAndEightDigitsElseFallback() {
        // Three digits are each doubled, F0A → FF00AA, with full alpha in front.
        assertEquals(Color(0xFFFF00AA), parseHexColor("#F0A"))
        // Surrounding spaces and a missing # are accepted; six digits get alpha FF.
        assertEquals(Color(0xFF0E6167), parseHexColor(" 0E6167 "))
        // With eight digits the first two are the alpha, here 0x80.
        assertEquals(Color(0x800E6167), parseHexColor("#800E6167"))
        // Five digits fit no form, so the default fallback, BentoPrimary, is returned.
        assertEquals(BentoPrimary, parseHexColor("#12345"))
        // A given fallback replaces that default when a digit is not hex.
        assertEquals(Color.Red, parseHexColor("#GGGGGG", Color.Red))
    }
}
