/*
 * Translates text into one of eight target languages. It first guesses the source language from
 * the script, from letters that only some languages use, and from common words. It then sends
 * blocks of lines to an online translation endpoint, and falls back to a word-by-word dictionary
 * when the call fails or returns no usable text. translateText walks the input line by line. Blank
 * lines and lines framed by "---" close the current block and are written out directly. Other
 * lines gather into blocks of about 350 characters, which go through
 * translateParagraphOnlineOrOffline and, when that fails, offlineTranslateText. The only shared
 * state is read-only tables and one lazily built HTTP client.
 */
package com.example.data.translation

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds nothing mutable besides the lazy client, and Kotlin's default lazy is synchronized, so
 * translateText can run from several coroutines at once.
 */
object TranslatorEngine {

    /**
     * Each entry holds a code, a display name with a Turkish gloss, and a flag. The codes are
     * exactly the keys of offlineDictionary, and translateHeader has a branch for each code except
     * "tr", which falls to its else branch.
     */
    val supportedLanguages: List<TranslationLanguage> = listOf(
        TranslationLanguage("de", "Deutsch (Almanca)", "🇩🇪"),
        TranslationLanguage("en", "English (İngilizce)", "🇬🇧"),
        TranslationLanguage("tr", "Türkçe", "🇹🇷"),
        TranslationLanguage("fr", "Français (Fransızca)", "🇫🇷"),
        TranslationLanguage("es", "Español (İspanyolca)", "🇪🇸"),
        TranslationLanguage("it", "Italiano (İtalyanca)", "🇮🇹"),
        TranslationLanguage("ru", "Русский (Rusça)", "🇷🇺"),
        TranslationLanguage("ar", "العربية (Arapça)", "🇸🇦")
    )

    /**
     * A second name for the same list: the getter returns the very object above, so both names
     * always see identical contents.
     */
    val SUPPORTED_LANGUAGES: List<TranslationLanguage>
        get() = supportedLanguages

    /**
     * Built on the first online request, so a run that only uses the dictionary never creates it.
     * The 10 s connect and 15 s read limits bound how long a block can wait before the catch falls
     * back to the dictionary.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The outer key is the target language code. For every target but "tr" the inner keys are
     * lowercase Turkish words; for "tr" they are lowercase English words. Lookups match whole
     * words exactly, so an inflected form such as "faturası" finds nothing and stays as written.
     */
    private val offlineDictionary: Map<String, Map<String, String>> = mapOf(
        "de" to mapOf(
            "hizmet" to "Dienstleistung",
            "danışmanlık" to "Beratung",
            "sözleşmesi" to "Vertrag",
            "sözleşme" to "Vertrag",
            "taraflar" to "Parteien",
            "madde" to "Artikel",
            "konu" to "Gegenstand",
            "kapsam" to "Umfang",
            "gizlilik" to "Vertraulichkeit",
            "güvenlik" to "Sicherheit",
            "fatura" to "Rechnung",
            "fiş" to "Quittung",
            "tarih" to "Datum",
            "toplam" to "Gesamtbetrag",
            "kdv" to "MwSt.",
            "ödeme" to "Zahlung",
            "metin" to "Text",
            "belge" to "Dokument",
            "klasör" to "Ordner",
            "onay" to "Bestätigung",
            "tercüme" to "Übersetzung",
            "çeviri" to "Übersetzung",
            "rapor" to "Bericht",
            "ad" to "Name",
            "soyad" to "Nachname",
            "adres" to "Adresse",
            "telefon" to "Telefonnummer",
            "imza" to "Unterschrift",
            "sayfa" to "Seite",
            "tutar" to "Betrag",
            "resmi" to "offiziell",
            "genel" to "Allgemein",
            "kişisel" to "Persönlich",
            "iş" to "Arbeit",
            "arşiv" to "Archiv"
        ),
        "en" to mapOf(
            "hizmet" to "Service",
            "danışmanlık" to "Consulting",
            "sözleşmesi" to "Agreement",
            "sözleşme" to "Contract",
            "taraflar" to "Parties",
            "madde" to "Article",
            "konu" to "Subject",
            "kapsam" to "Scope",
            "gizlilik" to "Confidentiality",
            "güvenlik" to "Security",
            "fatura" to "Invoice",
            "fiş" to "Receipt",
            "tarih" to "Date",
            "toplam" to "Total",
            "kdv" to "VAT",
            "ödeme" to "Payment",
            "metin" to "Text",
            "belge" to "Document",
            "klasör" to "Folder",
            "onay" to "Approval",
            "tercüme" to "Translation",
            "çeviri" to "Translation",
            "rapor" to "Report",
            "ad" to "First Name",
            "soyad" to "Last Name",
            "adres" to "Address",
            "telefon" to "Phone",
            "imza" to "Signature",
            "sayfa" to "Page",
            "tutar" to "Amount",
            "resmi" to "Official",
            "genel" to "General",
            "kişisel" to "Personal",
            "iş" to "Business",
            "arşiv" to "Archive"
        ),
        "fr" to mapOf(
            "hizmet" to "Service",
            "danışmanlık" to "Conseil",
            "sözleşmesi" to "Contrat",
            "sözleşme" to "Contrat",
            "taraflar" to "Parties",
            "madde" to "Article",
            "konu" to "Objet",
            "kapsam" to "Portée",
            "gizlilik" to "Confidentialité",
            "güvenlik" to "Sécurité",
            "fatura" to "Facture",
            "fiş" to "Reçu",
            "tarih" to "Date",
            "toplam" to "Total",
            "kdv" to "TVA",
            "ödeme" to "Paiement",
            "metin" to "Texte",
            "belge" to "Document",
            "klasör" to "Dossier",
            "onay" to "Approbation",
            "tercüme" to "Traduction",
            "çeviri" to "Traduction",
            "rapor" to "Rapport",
            "imza" to "Signature",
            "sayfa" to "Page",
            "genel" to "Général"
        ),
        "es" to mapOf(
            "hizmet" to "Servicio",
            "danışmanlık" to "Consultoría",
            "sözleşmesi" to "Contrato",
            "sözleşme" to "Contrato",
            "taraflar" to "Partes",
            "madde" to "Artículo",
            "konu" to "Asunto",
            "kapsam" to "Alcance",
            "gizlilik" to "Confidencialidad",
            "güvenlik" to "Seguridad",
            "fatura" to "Factura",
            "fiş" to "Recibo",
            "tarih" to "Fecha",
            "toplam" to "Total",
            "kdv" to "IVA",
            "ödeme" to "Pago",
            "metin" to "Texto",
            "belge" to "Documento",
            "klasör" to "Carpeta",
            "onay" to "Aprobación",
            "tercüme" to "Traducción",
            "çeviri" to "Traducción",
            "rapor" to "Informe",
            "imza" to "Firma",
            "sayfa" to "Página",
            "genel" to "General"
        ),
        "it" to mapOf(
            "hizmet" to "Servizio",
            "danışmanlık" to "Consulenza",
            "sözleşmesi" to "Contratto",
            "sözleşme" to "Contratto",
            "taraflar" to "Parti",
            "madde" to "Articolo",
            "konu" to "Oggetto",
            "kapsam" to "Ambito",
            "gizlilik" to "Riservatezza",
            "güvenlik" to "Sicurezza",
            "fatura" to "Fattura",
            "fiş" to "Ricevuta",
            "tarih" to "Data",
            "toplam" to "Totale",
            "kdv" to "IVA",
            "ödeme" to "Pagamento",
            "metin" to "Testo",
            "belge" to "Documento",
            "klasör" to "Cartella",
            "onay" to "Approvazione",
            "tercüme" to "Traduzione",
            "çeviri" to "Traduzione",
            "rapor" to "Rapporto",
            "imza" to "Firma",
            "sayfa" to "Pagina",
            "genel" to "Generale"
        ),
        "ru" to mapOf(
            "hizmet" to "Услуга",
            "danışmanlık" to "Консультация",
            "sözleşmesi" to "Договор",
            "sözleşme" to "Договор",
            "taraflar" to "Стороны",
            "madde" to "Статья",
            "konu" to "Предмет",
            "kapsam" to "Объем",
            "gizlilik" to "Конфиденциальность",
            "güvenlik" to "Безопасность",
            "fatura" to "Счет",
            "fiş" to "Квитанция",
            "tarih" to "Дата",
            "toplam" to "Итого",
            "kdv" to "НДС",
            "ödeme" to "Оплата",
            "metin" to "Текст",
            "belge" to "Документ",
            "klasör" to "Папка",
            "onay" to "Утверждение",
            "tercüme" to "Перевод",
            "çeviri" to "Перевод",
            "rapor" to "Отчет",
            "imza" to "Подпись",
            "sayfa" to "Страница",
            "genel" to "Общий"
        ),
        "ar" to mapOf(
            "hizmet" to "خدمة",
            "danışmanlık" to "استشارة",
            "sözleşmesi" to "عقد",
            "sözleşme" to "عقد",
            "taraflar" to "الأطراف",
            "madde" to "مادة",
            "konu" to "الموضوع",
            "kapsam" to "النطاق",
            "gizlilik" to "السرية",
            "güvenlik" to "الأمان",
            "fatura" to "فاتورة",
            "fiş" to "إيصال",
            "tarih" to "التاريخ",
            "toplam" to "المجموع",
            "kdv" to "الضريبة",
            "ödeme" to "الدفع",
            "metin" to "نص",
            "belge" to "وثيقة",
            "klasör" to "مجلد",
            "onay" to "موافقة",
            "tercüme" to "ترجمة",
            "çeviri" to "ترجمة",
            "rapor" to "تقرير",
            "imza" to "توقيع",
            "sayfa" to "صفحة",
            "genel" to "عام"
        ),
        "tr" to mapOf(
            "contract" to "Sözleşme",
            "agreement" to "Anlaşma",
            "invoice" to "Fatura",
            "receipt" to "Makbuz",
            "date" to "Tarih",
            "total" to "Toplam",
            "payment" to "Ödeme",
            "text" to "Metin",
            "document" to "Belge",
            "folder" to "Klasör",
            "service" to "Hizmet",
            "consulting" to "Danışmanlık",
            "parties" to "Taraflar",
            "article" to "Madde",
            "subject" to "Konu",
            "scope" to "Kapsam",
            "confidentiality" to "Gizlilik",
            "security" to "Güvenlik",
            "signature" to "İmza",
            "page" to "Sayfa"
        )
    )

    /**
     * Runs on Dispatchers.IO because the online call blocks in execute(). Returns the input
     * unchanged when it is blank or when the detected source equals the target. For example,
     * "Rechnung" with target "de" scores one German keyword hit, is detected as "de", and comes
     * back as is.
     */
    suspend fun translateText(sourceText: String, targetLangCode: String): String = withContext(Dispatchers.IO) {
        if (sourceText.isBlank()) return@withContext sourceText

        // Identify source language
        val srcLang = detectSourceLanguage(sourceText, targetLangCode)
        if (srcLang.equals(targetLangCode, ignoreCase = true)) {
            return@withContext sourceText
        }

        // Buffered lines keep their indentation; only the trimmed copy decides whether a line is
        // blank or a header.
        val lines = sourceText.lines()
        val translatedLines = mutableListOf<String>()
        val bufferText = StringBuilder()

        // Sends the buffered block as one request and adds its translation as a single entry,
        // which may itself contain line breaks that the final join keeps. Does nothing on an empty
        // buffer, so back-to-back calls are harmless.
        fun flushBatch() {
            if (bufferText.isNotEmpty()) {
                val batchToTranslate = bufferText.toString()
                bufferText.clear()
                val translatedBatch = translateParagraphOnlineOrOffline(batchToTranslate, srcLang, targetLangCode)
                translatedLines.add(translatedBatch)
            }
        }

        for (line in lines) {
            val stripped = line.trim()
            // A whitespace-only line also counts as blank and is emitted as an empty string.
            // Because blank lines sit between blocks, paragraph breaks survive whatever the
            // translator returns.
            if (stripped.isEmpty()) {
                flushBatch()
                translatedLines.add("")
                continue
            }

            // Section header markers are translated separately
            if (stripped.startsWith("---") && stripped.endsWith("---")) {
                flushBatch()
                val header = translateHeader(stripped, targetLangCode)
                translatedLines.add(header)
                continue
            }

            // Buffer this line to translate as a batch
            if (bufferText.length + line.length > 350) {
                flushBatch()
            }

            if (bufferText.isNotEmpty()) bufferText.append("\n")
            bufferText.append(line)
        }
        // Sends whatever is still buffered after the last line, so trailing text is not dropped.
        flushBatch()

        return@withContext translatedLines.joinToString("\n")
    }

    /**
     * Falls back to the dictionary on a status outside 200–299, an empty body, a missing or blank
     * translatedText, text that starts with the invalid-language message, or any exception,
     * including timeouts and malformed JSON.
     */
    private fun translateParagraphOnlineOrOffline(text: String, srcLang: String, targetLang: String): String {
        return try {
            // Form encoding in UTF-8 turns spaces into "+" and line breaks into %0A, so a
            // multi-line block travels as one query value.
            val encodedText = URLEncoder.encode(text, "UTF-8")
            val langPair = "$srcLang|$targetLang"
            // The system property "translator.url" points the call elsewhere (tests and the start
            // under Robolectric use a local port); by default it goes to the public service.
            val url = System.getProperty("translator.url", "https://api.mymemory.translated.net/get") + "?q=$encodedText&langpair=$langPair"

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile; MultiScanner26)")
                .get()
                .build()

            // use closes the response on every path. The return inside the lambda leaves the whole
            // function because use is inline.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    if (!responseBody.isNullOrBlank()) {
                        val json = JSONObject(responseBody)
                        val responseData = json.optJSONObject("responseData")
                        val translatedText = responseData?.optString("translatedText")
                        if (!translatedText.isNullOrBlank() && !translatedText.startsWith("'AUTO' IS AN INVALID")) {
                            // Unescape HTML entities if present in the online translated response
                            return unescapeHtml(translatedText)
                        }
                    }
                }
            }
            offlineTranslateText(text, targetLang)
        } catch (_: Exception) {
            offlineTranslateText(text, targetLang)
        }
    }

    private fun translateHeader(header: String, targetLang: String): String {
        // Only the uppercase Turkish words SAYFA and ÇEVİRİ are swapped. Other header text, and
        // any target without a branch, including "tr", stay unchanged.
        return when (targetLang) {
            "de" -> header.replace("SAYFA", "SEITE").replace("ÇEVİRİ", "ÜBERSETZUNG")
            "en" -> header.replace("SAYFA", "PAGE").replace("ÇEVİRİ", "TRANSLATION")
            "fr" -> header.replace("SAYFA", "PAGE").replace("ÇEVİRİ", "TRADUCTION")
            "es" -> header.replace("SAYFA", "PÁGINA").replace("ÇEVİRİ", "TRADUCCIÓN")
            "it" -> header.replace("SAYFA", "PAGINA").replace("ÇEVİRİ", "TRADUZIONE")
            "ru" -> header.replace("SAYFA", "СТРАНИЦА").replace("ÇEVİRİ", "ПЕРЕВОД")
            "ar" -> header.replace("SAYFA", "صفحة").replace("ÇEVİRİ", "ترجمة")
            else -> header
        }
    }

    /**
     * Decodes only the eight listed entities; any other entity stays in the text. Because "&#34;"
     * is handled after "&amp;", "&amp;#34;" ends as a plain quote.
     */
    private fun unescapeHtml(text: String): String {
        // Each replacement is a single pass in the listed order. Because "&amp;" is replaced after
        // "&quot;", "&amp;quot;" ends as the literal "&quot;", not a quote.
        return text.replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
            .replace("&#34;", "\"")
    }

    /**
     * Checks run in a fixed order and the first match wins: Cyrillic, Arabic, Turkish-only
     * letters, then the German, French and Spanish sets, each of the last three skipped when it
     * equals the target. Since é is in both the French and Spanish sets, "café" with target "en"
     * is taken as French, and with target "fr" as Spanish.
     */
    private fun detectSourceLanguage(text: String, targetLang: String): String {
        // Simple heuristic character set and word frequency detection
        val cyrillicRegex = Regex("[а-яА-Я]")
        if (cyrillicRegex.containsMatchIn(text)) return "ru"

        val arabicRegex = Regex("[\\u0600-\\u06FF]")
        if (arabicRegex.containsMatchIn(text)) return "ar"

        // Only letters that no other supported Latin-script language has: ç, ö and ü are left to
        // the German and French sets, and the ASCII "I" of English text is not among them.
        val turkishChars = Regex("[ğşıİĞŞ]")
        if (turkishChars.containsMatchIn(text)) return "tr"

        val deChars = Regex("[äöüßÄÖÜ]")
        // Skipping the target means this check can never return the target itself. Text with
        // umlauts bound for "de" therefore falls through to the later checks instead of coming
        // back unchanged.
        if (deChars.containsMatchIn(text) && targetLang != "de") return "de"

        val frChars = Regex("[éèêëàâùûôœæç]")
        if (frChars.containsMatchIn(text) && targetLang != "fr") return "fr"

        val esChars = Regex("[ñáéíóú¿¡]")
        if (esChars.containsMatchIn(text) && targetLang != "es") return "es"

        // Fallback: count keyword hits per language
        val normalized = text.lowercase()
        // Each keyword counts at most once, however often it appears. The spaced keywords cannot
        // match the very first or last word: "bu belge" scores only for "belge", because " bu "
        // needs a leading space.
        val trSignals = listOf(" ve ", " bir ", " bu ", " ile ", " için ", " olan ", "fatura", "sözleşme", "metin", "belge", "tarih", "kdv").count { normalized.contains(it) }
        val deSignals = listOf(" der ", " die ", " das ", " und ", " ist ", " mit ", " für ", "vertrag", "rechnung", "datum").count { normalized.contains(it) }
        val enSignals = listOf(" the ", " and ", " is ", " in ", " for ", " with ", " this ", " that ", "invoice", "agreement").count { normalized.contains(it) }

        // A language wins only with strictly more hits than each of the other two; any tie,
        // including 0/0/0, goes to the final branch.
        return if (trSignals > enSignals && trSignals > deSignals) {
            "tr"
        } else if (deSignals > enSignals && deSignals > trSignals) {
            "de"
        } else if (enSignals > trSignals && enSignals > deSignals) {
            "en"
        } else {
            // On a tie: target "tr" gives "de" if there was any German hit, else "en". Target "en"
            // with no Turkish hits gives "de". Every other target gives "tr", so "Hello" with
            // target "fr" scores 0/0/0 and is sent as Turkish.
            if (targetLang == "tr") {
                if (deSignals > 0) "de" else "en"
            } else {
                if (targetLang == "en" && trSignals <= 0) "de" else "tr"
            }
        }
    }

    private fun offlineTranslateText(text: String, targetLang: String): String {
        // A target code with no dictionary of its own uses the English one.
        val dictionary = offlineDictionary[targetLang] ?: offlineDictionary["en"] ?: return text
        // Keys are Turkish for every target but "tr", so they are lowercased the Turkish way:
        // "HİZMET" becomes "hizmet" and "DANIŞMANLIK" becomes "danışmanlık".
        val locale = if (targetLang == "tr") Locale.ROOT else Locale.forLanguageTag("tr")
        // Words are looked up line by line, so the line breaks of a batch stay where they are.
        return text.split("\n").joinToString("\n") { line ->
            line.split(" ").joinToString(" ") { word ->
                val core = word.trim { !it.isLetterOrDigit() }
                // The lookup uses the word with non-letter and non-digit characters trimmed from
                // both ends: "(Fatura)," has core "Fatura" and key "fatura". A word with no
                // letters or digits has an empty core, matches nothing, and is kept.
                val replacement = dictionary[core.lowercase(locale)]
                if (replacement != null) {
                    // A capitalised source word gets a capitalised replacement. A lowercase one
                    // keeps the dictionary's own case, so "fatura" with target "de" still becomes
                    // "Rechnung", and "invoice" with target "tr" becomes "Fatura".
                    val raised = if (core.firstOrNull()?.isUpperCase() == true && replacement.isNotEmpty()) {
                        replacement.substring(0, 1).uppercase() + replacement.substring(1)
                    } else {
                        replacement
                    }
                    // The punctuation trimmed off for the lookup stays around the replacement.
                    val start = word.indexOf(core)
                    // The trimmed prefix holds no letters or digits, so indexOf finds the core
                    // right after it, and "(Fatura)," becomes "(Rechnung),".
                    word.substring(0, start) + raised + word.substring(start + core.length)
                } else {
                    word
                }
            }
        }
    }
}
