/*
 * Tests the ML Kit translation gateway under Robolectric, with the gateway running on the
 * runBlocking scope and closed after each block. Because translate returns before the result
 * arrives, settled waits up to five seconds for the first Success or Error. The cases cover codes
 * that differ only in case, blank input, a language with no mapping, the fallback to the locale's
 * base tag, and retry after reset.
 */
package com.ixtania.app.translation

import com.ixtania.app.model.AppLanguage
import com.ixtania.app.model.supportedLanguages
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlKitTranslationGatewayTest {
    private val english = supportedLanguages.first { it.code == "EN" }
    private val spanish = supportedLanguages.first { it.code == "ES" }
    /**
     * Neither the code TLH nor the locale tlh-QO maps to a language, as the mapping test confirms.
     */
    private val unknown = AppLanguage("Klingon", "Space", "TLH", "tlh-QO", "")

    private fun translating(block: suspend (MlKitTranslationGateway) -> Unit) = runBlocking {
        val gateway = MlKitTranslationGateway(this)
        block(gateway)
        gateway.close()
    }

    private suspend fun MlKitTranslationGateway.settled() =
        withTimeout(5_000) { state.first { it is TranslationState.Success || it is TranslationState.Error } }

    @Test
    fun sameCodeEchoesAndWhitespaceResetsToIdle() = translating { gateway ->
        gateway.translate("Hola", spanish, spanish.copy(code = "es"))
        // The codes ES and es count as the same language, so the text comes back unchanged.
        assertEquals(TranslationState.Success("Hola", "Hola"), gateway.settled())
        // Whitespace-only text sets Idle before translate returns, so state.value is read without
        // waiting.
        gateway.translate("   ", english, spanish)
        assertEquals(TranslationState.Idle, gateway.state.value)
    }

    @Test
    fun unmappableLanguageIsAnErrorThatCannotBeRetried() = translating { gateway ->
        gateway.translate("Hello", english, unknown)
        assertEquals(false, (gateway.settled() as TranslationState.Error).retryable)
    }

    @Test
    fun mappingFallsBackToTheBaseTagOfTheLocale() {
        // With the code GB, the mapping falls back to the base of the tag en-GB and yields en.
        assertEquals("en", MlKitTranslationGateway.mapToMlKitLanguage(AppLanguage("English", "UK", "GB", "en-GB", "")))
        assertNull(MlKitTranslationGateway.mapToMlKitLanguage(unknown))
    }

    @Test
    fun resetKeepsTheLastRequestForRetry() = translating { gateway ->
        gateway.translate("Hello", english, spanish)
        assertEquals(TranslationState.Success("[es] Hello", "Hello"), gateway.settled())
        // reset sets the state to Idle but keeps the last request, so retry produces the same
        // Success again.
        gateway.reset()
        assertEquals(TranslationState.Idle, gateway.state.value)
        gateway.retryLastTranslation()
        assertEquals(TranslationState.Success("[es] Hello", "Hello"), gateway.settled())
    }
}
