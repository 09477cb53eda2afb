/*
 * Checks TranslatorEngine.translateText both offline and against a MockWebServer serving canned
 * answers. The online service's address is read from the translator.url system property. The
 * online test queues answers in order and points the property at the server. It then inspects each
 * request's langpair to see which source language the engine detected. The property is restored
 * afterwards so other tests keep the offline path.
 */
package com.example

import com.example.data.translation.TranslatorEngine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class TranslatorEngineTest {
    /**
     * runBlocking because translateText suspends.
     */
    private fun translate(text: String, lang: String) = runBlocking { TranslatorEngine.translateText(text, lang) }

    @Test
    fun offlineDictionaryKeepsCapitalsLayoutAndSameLanguage() {
        // translator.url is a closed port here: the offline dictionary answers.
        assertEquals(
            "Offiziell offiziell Dokument\n\n--- SEITE 1 ---\nRechnung",
            translate("Resmi resmi belge\n\n--- SAYFA 1 ---\nfatura", "de")
        )
        // Looked up line by line, with Turkish casing, keeping the punctuation around a word.
        assertEquals("Service Agreement\nContract, Document.", translate("HİZMET SÖZLEŞMESİ\nSözleşme, belge.", "en"))
        assertEquals("Güvenlik belge", translate("Güvenlik belge", "tr"))
    }

    @Test
    fun onlineAnswerUnescapedAndBadAnswersFallBackOffline() {
        // Saved so the finally block can put it back.
        val saved = System.getProperty("translator.url")
        val server = MockWebServer()
        try {
            fun answer(text: String) = server.enqueue(MockResponse().setBody("""{"responseData":{"translatedText":"$text"}}"""))
            answer("Tom &amp; Jerry &quot;ok&quot; &lt;b&gt;")
            // An error text inside translatedText is not taken as the translation; the offline
            // dictionary answers instead.
            answer("'AUTO' IS AN INVALID SOURCE LANGUAGE")
            // A body that is not JSON falls back offline too.
            server.enqueue(MockResponse().setBody("no json"))
            System.setProperty("translator.url", server.url("/get").toString())
            assertEquals("Tom & Jerry \"ok\" <b>", translate("fatura belge", "en"))
            // Only the first request is taken here; the other two stay queued until the
            // takeRequest below.
            assertEquals("tr|en", server.takeRequest().requestUrl!!.queryParameter("langpair"))
            assertEquals("Invoice Document", translate("fatura belge", "en"))
            assertEquals("Invoice Document", translate("fatura belge", "en"))

            // The source language sent along: an English "I" and German umlauts are not Turkish,
            // and English keywords win for any target.
            repeat(2) { server.takeRequest() } // the two calls above
            fun pairFor(text: String, lang: String): String? {
                answer("ok")
                translate(text, lang)
                // Waits at most 1 s and gives null if the engine sent no request.
                return server.takeRequest(1, TimeUnit.SECONDS)?.requestUrl?.queryParameter("langpair")
            }
            assertEquals("en|tr", pairFor("I sign the agreement and the invoice", "tr"))
            assertEquals("de|en", pairFor("Die Rechnung für das Jahr", "en"))
            assertEquals("en|fr", pairFor("This is the invoice for the agreement", "fr"))
        } finally {
            if (saved == null) System.clearProperty("translator.url") else System.setProperty("translator.url", saved)
            server.shutdown()
        }
    }
}
