/*
 * Checks how LocaleUtils turns Accept-Language headers into locales ordered by quality and expands
 * them with fallbacks and a default locale. It also checks the fallback of a single locale and how
 * locales are written back as a header with falling q values.
 */
package com.ibm.mm.proxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** Accept-Language headers, their expansion with fallbacks, and back. */
public class LocaleUtilsTest {

    @Test
    public void acceptLanguageIsParsedInQualityOrder() {
        // An entry without q counts as 1, so de-CH leads, and en at 0.9 comes before fr at 0.8.
        assertEquals(Arrays.asList(new Locale("de", "CH"), Locale.ENGLISH, Locale.FRENCH),
                Arrays.asList(LocaleUtils.parseLocales("de-CH,fr;q=0.8,en;q=0.9")));
        // parseLocale returns the best-rated locale, not the first one written.
        assertEquals(new Locale("de", "CH"), LocaleUtils.parseLocale("fr;q=0.8, de-CH"));
    }

    @Test
    public void expansionAddsFallbacksAndTheDefaultLocale() {
        Map.Entry<String, List<Locale>> unsorted = LocaleUtils.expand("de-AT, en", Locale.FRENCH);
        // de-AT is followed by its fallback de, then en, then the default fr. The header gives the
        // first entry no q and lowers q by 0.1 for each entry after it.
        assertEquals(Arrays.asList(new Locale("de", "AT"), Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH), unsorted.getValue());
        assertEquals("de-AT, de;q=0.9, en;q=0.8, fr;q=0.7", unsorted.getKey());

        // With true the more specific en-US moves ahead of en; with false the header order stays.
        assertEquals(Arrays.asList(Locale.US, Locale.ENGLISH), LocaleUtils.expand("en, en-US", true).getValue());
        assertEquals(Arrays.asList(Locale.ENGLISH, Locale.US), LocaleUtils.expand("en, en-US", false).getValue());
    }

    @Test
    public void fallbacksDropTheMostSpecificPartOrFollowTheSpecialCases() {
        // A fallback drops the most specific part, down to ROOT, whose fallback is null; some
        // locales map elsewhere, such as zh-HK to traditional Chinese.
        assertEquals(Locale.ENGLISH, LocaleUtils.getFallback(Locale.US));
        assertEquals(LocaleUtils.ROOT, LocaleUtils.getFallback(Locale.FRENCH));
        assertNull(LocaleUtils.getFallback(LocaleUtils.ROOT));
        assertEquals(Locale.TRADITIONAL_CHINESE, LocaleUtils.getFallback(new Locale("zh", "HK")));
        assertEquals(LocaleUtils.NORWEGIAN, LocaleUtils.getFallback(new Locale("nb")));
        assertEquals(LocaleUtils.HEBREW_NEW, LocaleUtils.getFallback(new Locale("iw")));
    }

    @Test
    public void localesAreWrittenBackAsAcceptLanguage() {
        // The variant follows the country, joined by hyphens, and ROOT is written as the star.
        assertEquals("de-DE-x, en;q=0.9, *;q=0.8",
                LocaleUtils.convertToAcceptLanguageHeader(new Locale[] { new Locale("de", "DE", "x"), Locale.ENGLISH, LocaleUtils.ROOT }));
    }
}
