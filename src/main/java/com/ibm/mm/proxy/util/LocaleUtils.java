package com.ibm.mm.proxy.util;

import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Utility class for locale handling and Accept-Language parsing.
 */
public class LocaleUtils {

  /**
   * Built once in the static block from the ICU list plus NORWEGIAN, and returned to callers as
   * this same array, so an element changed by a caller is seen by all later callers.
   */
  private static final Locale[] AVAILABLE_LOCALES;
  /** Cache for fallback locales. */
  private static final HashMap cFallbackCache = new HashMap(50);

  public static final Locale CHINESE_HONGKONG = new Locale("zh", "HK", "");

  public static final Locale CHINESE_MACAO = new Locale("zh", "MO", "");

  public static final Locale CHINESE_MALAYSIA = new Locale("zh", "MY", "");

  /** Cache for locale parsing. */
  private static final HashMap cLocaleCache = new HashMap(50);

  /** Cache for locale to string conversions. */
  private static final HashMap cLocales2String = new HashMap(50);

  /** Cache for locales parsing. */
  private static final HashMap cLocalesCache = new HashMap(500);

  private static final String COMMA_WS = ", ";

  /** Copyright of this class */
  protected static final String COPYRIGHT =
      "Licensed Materials - Property of IBM, "
          + ", "
          + "(C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. "
          + "US Government Users Restricted Rights - Use, duplication or disclosure "
          + "restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static final String DASH = "-";

  public static final Locale ENGLISH = Locale.ENGLISH;

  public static final Locale HEBREW_NEW = new Locale("he");

  public static final Locale HEBREW_OLD = new Locale("iw");

  public static final Locale INDONESIAN_NEW = new Locale("id");

  public static final Locale INDONESIAN_OLD = new Locale("in");

  /**
   * Keyed by default locale, with a null key allowed, and each value is a ListCache keyed by the
   * raw Accept-Language string. Weak keys let a default locale's cache go once no one else holds
   * that locale.
   */
  private static final Map<Locale, Map<String, LocaleEntry>> localeCacheSorted =
      new WeakHashMap<Locale, Map<String, LocaleEntry>>();

  private static final Map<Locale, Map<String, LocaleEntry>> localeCacheUnsorted =
      new WeakHashMap<Locale, Map<String, LocaleEntry>>();

  private static final String LOG_CLASS = LocaleUtils.class.getName();

  private static final Level LOG_LEVEL = Level.FINER;

  private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

  /**
   * Sentinel stored in cFallbackCache to mean "no fallback", because a cached null could not be
   * told apart from a cache miss. unmask turns it back into null before it reaches callers.
   */
  private static final Locale NO_FALLBACK = new Locale("nt");

  public static final Locale NORWEGIAN = new Locale("no");

  public static final Locale NORWEGIAN_BOKMAL = new Locale("nb");

  public static final Locale NORWEGIAN_NYNORSK = new Locale("nn");

  public static final Locale PORTUGUESE_BRAZIL = new Locale("pt", "BR");

  private static final String Q_VALUE = ";q=0.";

  /** Represents the Root Locale (= empty Locale). */
  public static final Locale ROOT = new Locale("", "", "");

  public static final Locale SIMPLIFIED_CHINESE = Locale.CHINESE;

  public static final Locale SIMPLIFIED_CHINESE_SCRIPT = new Locale("zh", "Hans", "");

  /**
   * Explicit fallbacks checked before the part-stripping rule. For example zh_HK goes to zh_TW
   * rather than to zh, nb and nn go to no, and iw goes to he. A locale mapped to ROOT ends its
   * chain at once.
   */
  private static final Map<Locale, Locale> SPECIAL_FALLBACKS;

  /** s. Locale.TRADITIONAL_CHINESE */
  public static final Locale TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE;

  public static final Locale TRADITIONAL_CHINESE_SCRIPT = new Locale("zh", "Hant", "");

  static {
    SPECIAL_FALLBACKS = new HashMap<Locale, Locale>();
    SPECIAL_FALLBACKS.put(CHINESE_HONGKONG, TRADITIONAL_CHINESE);
    SPECIAL_FALLBACKS.put(CHINESE_MACAO, TRADITIONAL_CHINESE);
    SPECIAL_FALLBACKS.put(CHINESE_MALAYSIA, TRADITIONAL_CHINESE);
    SPECIAL_FALLBACKS.put(TRADITIONAL_CHINESE_SCRIPT, TRADITIONAL_CHINESE);
    SPECIAL_FALLBACKS.put(TRADITIONAL_CHINESE, ROOT);
    SPECIAL_FALLBACKS.put(NORWEGIAN_BOKMAL, NORWEGIAN);
    SPECIAL_FALLBACKS.put(NORWEGIAN_NYNORSK, NORWEGIAN);
    SPECIAL_FALLBACKS.put(HEBREW_OLD, HEBREW_NEW);
    SPECIAL_FALLBACKS.put(INDONESIAN_OLD, INDONESIAN_NEW);
    SPECIAL_FALLBACKS.put(PORTUGUESE_BRAZIL, ROOT);
    // Must run after SPECIAL_FALLBACKS and NORWEGIAN are set, since static initialisation follows
    // textual order.
    AVAILABLE_LOCALES = computeAvailableLocales();
  }

  /** Collects all ICU locales plus NORWEGIAN. */
  private static final Locale[] computeAvailableLocales() {
    ULocale[] uLocales = ULocale.getAvailableLocales();
    // One extra slot so NORWEGIAN can be appended after the ICU locales.
    Locale[] javaLocales = new Locale[uLocales.length + 1];
    for (int i = 0; i < uLocales.length; i++) {
      javaLocales[i] = uLocales[i].toLocale();
    }

    /* NORWEGIAN is appended as the last entry */
    javaLocales[javaLocales.length - 1] = NORWEGIAN;

    return javaLocales;
  }

  /**
   * Unsorted expansion keeps the client's order. Each input locale is followed by its fallback
   * chain, and the default locale's chain comes last. ROOT is never included, which the assertions
   * check. For example "de-AT, en" with default fr gives de_AT, de, en, fr.
   */
  private static LocaleEntry computeEntry(String aAcceptHeader, Locale aDefaultLocale) {

    final boolean lTrace = LOGGER.isLoggable(LOG_LEVEL);
    if (lTrace)
      LOGGER.entering(
          LOG_CLASS,
          "computeEntry(aAcceptHeader, aDefaultLocale)",
          new Object[] {aAcceptHeader, aDefaultLocale});

    final List<Locale> lInputLocales = parseLocalesToList(aAcceptHeader);
    if (lTrace) LOGGER.log(LOG_LEVEL, "InputLocales: [{0}].", lInputLocales);

    // Initial capacity only. LocaleList grows if the fallback chains need more room.
    final int lMaxEntries = lInputLocales.size() + 4;
    final LocaleList lOutputLocales = new LocaleList(lMaxEntries);

    for (int i = 0; i < lInputLocales.size(); i++) {
      Locale lLocale = lInputLocales.get(i);
      if (isValidEntryLocale(lLocale)) {

        /* add locale and all its fallbacks.. */
        if (!lOutputLocales.contains(lLocale)) {
          lOutputLocales.appendUnique(lLocale);

          Locale lFallback = getFallback(lLocale);
          while (isValidEntryLocale(lFallback)) {
            /*
             * ..but we do not want to move explicitly listed fallbacks to later positions
             */
            if (!lInputLocales.contains(lFallback)) lOutputLocales.appendUnique(lFallback);
            lFallback = getFallback(lFallback);
          }
        }
      }
    }

    /* add the default locale and its fallbacks */
    Locale lFallback = aDefaultLocale;
    // The default locale's chain is appended without reordering anything already present. A null
    // default adds nothing.
    while (isValidEntryLocale(lFallback)) {
      if (!lOutputLocales.contains(lFallback)) lOutputLocales.append(lFallback);
      lFallback = getFallback(lFallback);
    }

    final LocaleEntry lEntry =
        new LocaleEntry(
            lOutputLocales.toList(),
            convertToAcceptLanguageHeader(lOutputLocales.getArray(), lOutputLocales.size()),
            aDefaultLocale);
    assert lEntry != null;
    assert !lEntry.getLocaleList().contains(ROOT);
    if (lTrace)
      LOGGER.exiting(LOG_CLASS, "computeEntry(aAcceptHeader, aDefaultLocale)", lEntry);

    return lEntry;
  }

  /**
   * Sorted expansion. When an input locale or one of its fallbacks is already listed, the block
   * just added for that input is moved in front of the existing position, so more specific locales
   * come before their generic parents. For example "en, en-US" gives en_US, en.
   */
  private static LocaleEntry computeSortedEntry(String aAcceptHeader, Locale aDefaultLocale) {

    final boolean lTrace = LOGGER.isLoggable(LOG_LEVEL);
    if (lTrace)
      LOGGER.entering(
          LOG_CLASS,
          "computeSortedEntry(aAcceptHeader, aDefaultLocale)",
          new Object[] {aAcceptHeader, aDefaultLocale});

    final List<Locale> lInputLocales = parseLocalesToList(aAcceptHeader);
    /* last element is the default locale */
    lInputLocales.add(aDefaultLocale);
    if (lTrace) LOGGER.log(LOG_LEVEL, "InputLocales: [{0}].", lInputLocales);

    final int lMaxEntries = lInputLocales.size() + 4;
    final LocaleList lOutputLocales = new LocaleList(lMaxEntries);

    for (int i = 0; i < lInputLocales.size(); i++) {
      // Start of the block added for the current input locale. move() relocates entries from here
      // up to the end.
      final int lLastFastForward = lOutputLocales.size();
      Locale lLocale = lInputLocales.get(i);

      /* add locale and all its fallbacks.. */
      while (isValidEntryLocale(lLocale)) {
        final int lPos = lOutputLocales.indexOf(lLocale);
        if (lPos >= 0) {
          /*
           * already listed: move the block added for this input locale in front of it
           */
          lOutputLocales.move(lPos, lLastFastForward, lOutputLocales.size() - lLastFastForward);
          // Ends the chain walk, because the existing entry's fallbacks are already listed after
          // it.
          lLocale = null;
        } else {
          lOutputLocales.append(lLocale);

          lLocale = getFallback(lLocale);
        }
      }
    }

    final LocaleEntry lEntry =
        new LocaleEntry(
            lOutputLocales.toList(),
            convertToAcceptLanguageHeader(lOutputLocales.getArray(), lOutputLocales.size()),
            aDefaultLocale);
    assert lEntry != null;
    assert !lEntry.getLocaleList().contains(ROOT);
    if (lTrace)
      LOGGER.exiting(LOG_CLASS, "computeSortedEntry(aAcceptHeader, aDefaultLocale)", lEntry);

    return lEntry;
  }

  /**
   * Keeps the first occurrence of each locale in q-value order, so a later lower-weight duplicate
   * does not change the result.
   */
  private static List<Locale> convert(SortedSet<Entry> pSet) {
    List<Locale> lRet = new ArrayList<Locale>();
    Iterator<Entry> lIterator = pSet.iterator();

    final Set<Locale> lSet = new HashSet<Locale>();
    Entry lEntry;
    while (lIterator.hasNext()) {
      lEntry = lIterator.next();
      Locale lParsedLocale = lEntry.getLocale();
      if (lSet.add(lParsedLocale)) lRet.add(lParsedLocale);
    }

    return lRet;
  }

  /**
   * Converts a single locale string like "de-AT" to a canonical java.util.Locale instance
   * (<i>getLanguage</i> returns "de", <i>getCountry</i> "AT") by means of ICU.
   *
   * @param aLocaleString the String to be parsed.
   * @return the Locale object represented by aLocaleString
   */
  private static Locale convert(String aLocaleString) {
    // Canonicalises via ICU, so different spellings such as "de-AT" and "de_AT" map to the same
    // Locale.
    ULocale lULocale = ULocale.createCanonical(aLocaleString);
    return lULocale.toLocale();
  }

  /**
   * Converts the given locales to their Accept-Language header representation. Every locale but the
   * first one gets a q-value.
   *
   * @param aLocales the locales to calculate the Accept-Language string from, must not be
   *     <code>null</code>
   * @return the calculated Accept-Language string, never <code>null</code>
   */
  public static String convertToAcceptLanguageHeader(Locale[] aLocales) {
    if (aLocales == null) {
      throw new IllegalArgumentException("Argument \"aLocale\" cannot be null");
    }

    return convertToAcceptLanguageHeader(aLocales, aLocales.length);
  }

  /**
   * Converts the given locales to their Accept-Language header representation. Every locale but the
   * first one gets a q-value.
   *
   * @param aLocales the locales to calculate the Accept-Language string from
   * @param aLength the amount of locales to include in the calculation, starting from aLocales[0].
   *     May be less than aLocales.length.
   * @return the calculated Accept-Language string, never <code>null</code>
   */
  public static String convertToAcceptLanguageHeader(Locale[] aLocales, int aLength) {
    assert aLocales != null;

    /* check whether default locale only */
    if (aLength == 1 && aLocales[0].getCountry() == null) {
      return aLocales[0].getLanguage();
    }

    boolean lFirst = true;
    /* 8 is the rough length estimation for a single locale */
    StringBuilder lBuf = new StringBuilder(aLength * 8);
    // q-values run down from 0.9, one step per locale after the first. Beyond 9 locales two digits
    // are used (0.90, 0.89, ...). For 4 locales the result is "a, b;q=0.9, c;q=0.8, d;q=0.7". With
    // more than 91 locales the counter goes negative.
    int lQValue = 9;
    if (aLength > 9) lQValue *= 10;

    /* the q-values decrease with every further locale */
    for (int i = 0; i < aLength; i++) {
      if (!lFirst) lBuf.append(COMMA_WS);

      // ROOT is written as the wildcard "*", matching how parse reads "*".
      if (ROOT.equals(aLocales[i])) lBuf.append('*');
      else lBuf.append(aLocales[i].getLanguage());
      String lCountry = aLocales[i].getCountry();
      if (lCountry != null && lCountry.length() > 0) {
        lBuf.append(DASH);
        lBuf.append(lCountry);
      }
      String lVariant = aLocales[i].getVariant();
      if (lVariant != null && lVariant.length() > 0) {
        lBuf.append(DASH);
        lBuf.append(lVariant);
      }

      if (lFirst) {
        lFirst = false;
      } else {
        lBuf.append(Q_VALUE).append(lQValue--);
      }
    }
    return lBuf.toString();
  }

  /**
   * Compares two collections of Locales and returns <code>true</code> whether they are equal. Equal
   * in the way that both Collections contain the same locales in the same order.
   *
   * @param pCol1 Collection of locales
   * @param pCol2 Collection of locales
   */
  public static final boolean equals(Collection<Locale> pCol1, Collection<Locale> pCol2) {
    if (pCol1 == pCol2) return true;
    // Both collections must be non-null, or this throws NullPointerException. Order matters, and
    // elements are compared by canonical string through equals(Locale, Locale).
    if (pCol1.size() != pCol2.size()) return false;

    Iterator<Locale> lColIterator1 = pCol1.iterator();
    Iterator<Locale> lColIterator2 = pCol2.iterator();

    while (lColIterator1.hasNext()) {
      if (!equals(lColIterator1.next(), lColIterator2.next())) return false;
    }
    return true;
  }

  /**
   * This method will check if two locales are equal on string level, comparing their ICU
   * canonicalized string representations.
   *
   * @param pLoc1	first locale to compare.
   * @param pLoc2 second locale to compare.
   * @return true if the two locales are canonically equal.
   */
  public static final boolean equals(Locale pLoc1, Locale pLoc2) {
    if (pLoc1 == pLoc2) return true;
    if (pLoc1 == null || pLoc2 == null) return false;
    final String lLoc1 = ULocale.canonicalize(pLoc1.toString());
    final String lLoc2 = ULocale.canonicalize(pLoc2.toString());
    return lLoc1.equals(lLoc2);
  }

  /**
   * Compares the locales of the specified Accept-Language string, ordered by q-value, with the
   * specified collection and returns <code>true</code> whether they are equal in the same order.
   *
   * @param aAcceptLanguage Accept-Language String like
   *     "de-CH,fr-CH;q=0.8,it-CH,rm;q=0.6,en;q=0.4"
   * @param aTargetCol Collection of locales
   */
  public static final boolean equals(String aAcceptLanguage, Collection<Locale> aTargetCol) {

    // Duplicates are kept here, unlike in parseLocales.
    SortedSet<Entry> lSet = parse(aAcceptLanguage);

    List<Locale> lSourceCol = new ArrayList<Locale>(lSet.size());
    Iterator<Entry> lIterator = lSet.iterator();

    while (lIterator.hasNext()) {
      Entry entry = lIterator.next();
      Locale lLoc = entry.getLocale();
      lSourceCol.add(lLoc);
    }
    return equals(lSourceCol, aTargetCol);
  }

  public static Map.Entry<String, List<Locale>> expand(Locale aLocale) {
    return expand(aLocale, (Locale) null);
  }

  public static Map.Entry<String, List<Locale>> expand(Locale aLocale, Locale aDefaultLocale) {
    return expand(toString(aLocale), aDefaultLocale);
  }

  public static Map.Entry<String, List<Locale>> expand(String aAcceptLanguage) {
    return expand(aAcceptLanguage, (Locale) null);
  }

  public static Map.Entry<String, List<Locale>> expand(
      String aAcceptLanguage, boolean aEnableSorting) {
    return expand(aAcceptLanguage, aEnableSorting, (Locale) null);
  }

  /**
   * Returns a Map.Entry containing the given locales and a list of all locales in hierarchical
   * order (bottom up): the given locales, each followed by its fallbacks, and finally the given
   * <i>aDefaultLocale</i> and its fallbacks.
   *
   * @param aAcceptLanguage the accepted locales of a client
   * @param aDefaultLocale default locale to append, may be null
   * @return the expanded entry, or null if aAcceptLanguage is empty and no default locale is given
   */
  public static Map.Entry<String, List<Locale>> expand(String aAcceptLanguage, Locale aDefaultLocale)
  {
    return expand(aAcceptLanguage, false, aDefaultLocale);
  }

  /**
   * Returns a Map.Entry containing the given locales and a list of all locales in hierarchical
   * order (bottom up): the given locales, each followed by its fallbacks, and finally the given
   * <i>aDefaultLocale</i> and its fallbacks. Results are cached.
   *
   * @param aAcceptLanguage the accepted locales of a client
   * @param aEnableSorting set to false in order to preserve user's preferences
   * @param aDefaultLocale default locale to append, may be null
   * @return the expanded entry, or null if aAcceptLanguage is empty and no default locale is given
   */
  public static Map.Entry<String, List<Locale>> expand(
      String aAcceptLanguage, boolean aEnableSorting, Locale aDefaultLocale) {
    // A blank header with a default locale is expanded from that locale's string form alone. The
    // result therefore does not carry the default locale, and the call does not pass through the
    // sorted cache.
    if (aAcceptLanguage == null || aAcceptLanguage.trim().equals("")) {
      if (aDefaultLocale != null) {
        return expand(aDefaultLocale);
      }
      return null;
    }

    Map<String, LocaleEntry> lMap;
    Map<Locale, Map<String, LocaleEntry>> lCache =
        aEnableSorting ? localeCacheSorted : localeCacheUnsorted;
    // The whole lookup and compute runs under the cache lock, so each header is computed at most
    // once per cache. Concurrent callers for other headers wait meanwhile.
    synchronized (lCache) {
      lMap = lCache.get(aDefaultLocale);
      if (lMap == null) {
        lMap = new ListCache();
        lCache.put(aDefaultLocale, lMap);
      }
      LocaleEntry lEntry = lMap.get(aAcceptLanguage);
      if (lEntry == null) {
        lEntry =
            aEnableSorting
                ? computeSortedEntry(aAcceptLanguage, aDefaultLocale)
                : computeEntry(aAcceptLanguage, aDefaultLocale);
        lMap.put(aAcceptLanguage, lEntry);
      }
      assert lEntry != null;
      return lEntry;
    }
  }

  /**
   * Returns all available locales.
   *
   * @return an array of locales, never null
   */
  public static Locale[] getAvailableLocales() {
    return AVAILABLE_LOCALES;
  }

  /**
   * returns the fallback for the given locale instance. Examples:
   *
   * <ul>
   *   <li>en_US becomes en
   *   <li>fr becomes <i>ROOT</i>
   * </ul>
   *
   * @param aLocale the locale to find for fallback of, may not be null
   * @return null there is no fallback for that locale, else returns the fallback
   */
  public static Locale getFallback(Locale aLocale) {
    assert aLocale != null;

    /* special fallbacks take precedence */
    Locale lFallback = SPECIAL_FALLBACKS.get(aLocale);
    if (lFallback != null) {
      // A locale mapped to itself would mean "no fallback". Identity is compared, so this applies
      // only when the stored value is that same instance.
      return (lFallback != aLocale ? lFallback : null);
    }

    /* fallbacks derived from the locale parts are cached; NO_FALLBACK marks "none" */
    lFallback = (Locale) getCached(cFallbackCache, aLocale);
    if (lFallback != null) {
      return unmask(lFallback);
    }

    // Removes the most specific part that is present: variant, then country, then language down to
    // ROOT. ROOT itself has no fallback.
    if (isStringNonEmpty(aLocale.getVariant())) {
      lFallback = new Locale(aLocale.getLanguage(), aLocale.getCountry());
    } else if (isStringNonEmpty(aLocale.getCountry())) {
      lFallback = new Locale(aLocale.getLanguage());
    } else if (isStringNonEmpty(aLocale.getLanguage())) {
      lFallback = ROOT;
    } else {
      lFallback = NO_FALLBACK;
    }

    // putCached empties the whole cache once it holds 50 keys and a new key arrives.
    putCached(cFallbackCache, aLocale, lFallback, 50);
    return unmask(lFallback);
  }

  /**
   * Returns the given user locale, if any, followed by the system default locale.
   *
   * @param aUserLocale a users preferred locale, may be null
   */
  public static Iterator<Locale> getFallbackLocales(Locale aUserLocale) {

    ArrayList<Locale> lLocales = new ArrayList<Locale>(3);

    if (aUserLocale != null) lLocales.add(aUserLocale);

    Locale lLocale = Locale.getDefault();
    if (lLocale != null) lLocales.add(lLocale);

    return lLocales.iterator();
  }

  private static final boolean isValidEntryLocale(Locale pLocale) {
    // Both an identity check and equals, so a separately built empty locale also counts as ROOT.
    return pLocale != null && pLocale != ROOT && !ROOT.equals(pLocale);
  }

  /**
   * Returns <i>true</i> if the given user locale is the target locale or one of its fallbacks.
   *
   * @param aUserLocale the locale the user requested, must not be <i>null</i>
   * @param aTargetLocale the current target locale to be checked for matching, must not be <i>null
   *     </i>
   * @return <i>true</i> if the UserLocale is the target or one of the target's fallbacks
   */
  public static boolean matches(Locale aUserLocale, Locale aTargetLocale) {
    assert aUserLocale != null;
    assert aTargetLocale != null;

    Locale l = aTargetLocale;
    // Walks the target's chain, including ROOT, so ROOT as user locale matches any target.
    while (l != null) {
      if (aUserLocale.equals(l)) return true;

      l = getFallback(l);
    }
    return false;
  }

  /**
   * Returns a SortedSet of Entry instances where ordering is according to Q value in the
   * Accept-Language field, then by position. Locales without Q value are handled as highest Q
   * value.
   *
   * @param aAcceptLanguage String representing Accept-Language format.
   * @return a set containing the Locales for this Accept-Language
   */
  private static SortedSet<Entry> parse(String aAcceptLanguage) {

    SortedSet<Entry> lSet = new TreeSet<Entry>();
    // The delimiter set is comma and space, so "en, de" and "en,de" give the same tokens, and
    // spaces inside a token split it; spaces around ';' are dropped first, so "en; q=0.8" is one.
    StringTokenizer lTokenizer = new StringTokenizer(aAcceptLanguage.replaceAll("\\s*;\\s*", ";"), COMMA_WS);

    int lOrder = 0;

    /* format is locale;q=0.4 */
    while (lTokenizer.hasMoreTokens()) {

      // Without a q-value the weight is 1000 (q=1). "q=0.8" becomes 800, and ties keep header
      // order through lOrder.
      int qualityValue = 1000;

      String lToken = lTokenizer.nextToken();
      int lIdx = lToken.indexOf(";");

      try {
        if (lIdx >= 0) {

          // When there is no '=', indexOf gives -1, so the whole token from its start is parsed as
          // the number and normally fails with NumberFormatException.
          String lQ = lToken.substring(lToken.indexOf("=", lIdx) + 1).trim();

          float lF = Float.parseFloat(lQ);
          qualityValue = (int) (lF * 1000);
        } else {
          lIdx = lToken.length();
        }

        String lLanguage = lToken.substring(0, lIdx);

        Locale locale = null;
        if ("*".equals(lLanguage)) locale = ROOT;
        else locale = convert(lLanguage);

        lSet.add(new Entry(locale, qualityValue, lOrder++));
      } catch (NoSuchElementException e) {
        /*
         * The header could be corrupted; log it and continue with the next token.
         */
        LOGGER.log(Level.SEVERE, "invalid language string [{0}].", aAcceptLanguage);
      } catch (NumberFormatException e) {
        /*
         * The q-value could be corrupted; log it and continue with the next token.
         */
        LOGGER.log(Level.SEVERE, "invalid language string [{0}].", aAcceptLanguage);
      }
    }
    return lSet;
  }

  /**
   * Converts and caches an Accept-Language field to a java.util.Locale instance.
   *
   * @param aAcceptLanguage Accept-Language field to be converted to Locale. May be null.
   * @return a Locale reprensentation of the Accept-Language field passed, or null if
   *     aAcceptLanguage was null
   */
  public static Locale parseLocale(String aAcceptLanguage) {
    if (aAcceptLanguage == null) {
      return null;
    }

    // Only the first locale in q-value order is cached per header string. The empty string maps to
    // ROOT.
    Locale lLocale = (Locale) getCached(cLocaleCache, aAcceptLanguage);
    if (lLocale == null) {
      if (aAcceptLanguage.length() == 0) {
        lLocale = ROOT;
      } else {
        SortedSet<Entry> lSet = parse(aAcceptLanguage);

        if (lSet.size() > 0) {
          lLocale = lSet.first().getLocale();
        }
      }
      // A header with no parsable token gives null, and null is not cached, so the header is
      // parsed again on every call.
      if (lLocale != null) {
        putCached(cLocaleCache, aAcceptLanguage, lLocale, 50);
      }
    }
    return lLocale;
  }

  /**
   * Returns as List containing Locales or the empty list in case aAcceptLanguage is empty.
   *
   * @param aAcceptLanguage the Accept-Language string, may be null.
   * @return an ArrayList
   */
  private static final List<Locale> parseLocalesToList(String aAcceptLanguage) {

    List<Locale> lLocales;
    if (aAcceptLanguage != null) {
      Locale[] lArray = parseLocales(aAcceptLanguage);
      lLocales = new ArrayList<Locale>(lArray.length);
      // ROOT, coming from "*" or an empty tag, is dropped so it never enters an expansion.
      for (final Locale lLoc : lArray) if (isValidEntryLocale(lLoc)) lLocales.add(lLoc);
    } else {
      lLocales = new ArrayList<Locale>();
    }

    return lLocales;
  }

  /**
   * @return the parsed (and cached) locales, or null if aAcceptLanguage is null
   */
  public static Locale[] parseLocales(String aAcceptLanguage) {
    if (aAcceptLanguage == null) {
      return null;
    }

    // The cached array is returned to every caller without copying, so callers must not change it.
    Locale[] lLocales = (Locale[]) getCached(cLocalesCache, aAcceptLanguage);
    if (lLocales == null) {
      List<Locale> lList = convert(parse(aAcceptLanguage));
      lLocales = lList.toArray(new Locale[lList.size()]);

      putCached(cLocalesCache, aAcceptLanguage, lLocales, 500);
    }
    return lLocales;
  }

  /**
   * Caches the string representations of the locales to avoid repeated Locale.toString() calls.
   */
  public static String toString(Locale aLocale) {
    assert aLocale != null;

    String s = (String) getCached(cLocales2String, aLocale);
    if (s == null) {
      s = aLocale.toString();
      putCached(cLocales2String, aLocale, s, 50);
    }
    return s;
  }

  private static Object getCached(HashMap aCache, Object aKey) {
    synchronized (aCache) {
      return aCache.get(aKey);
    }
  }

  private static void putCached(HashMap aCache, Object aKey, Object aValue, int aMaxEntries) {
    synchronized (aCache) {
      // The whole map is cleared rather than one entry evicted, which keeps the size at or below
      // aMaxEntries without any ordering.
      if (aCache.size() >= aMaxEntries && !aCache.containsKey(aKey)) aCache.clear();
      aCache.put(aKey, aValue);
    }
  }

  private static final Locale unmask(Locale aLocale) {
    return (aLocale != NO_FALLBACK ? aLocale : null);
  }

  private static boolean isStringNonEmpty(String aStr) {
    return aStr != null && aStr.length() > 0;
  }

  /** Entity class used internally to sort by means of qvalues. */
  private static class Entry implements Comparable {

    private Locale iLocale;

    private int iOrder;
    private int iQualityValue;

    private Entry(Locale pLocale, int pQvalue, int pOrder) {
      iLocale = pLocale;
      iQualityValue = pQvalue;
      iOrder = pOrder;
    }

    public int compareTo(Object pOther) {
      Entry lOther = (Entry) pOther;
      // Higher q sorts first, then lower position. Because position is unique per parse, no two
      // entries compare equal, so the TreeSet keeps duplicate locales.
      int c = lOther.iQualityValue - iQualityValue;

      if (c == 0) return iOrder - lOther.iOrder;
      else return c;
    }

    /**
     * Two entries are equal by weight and position only, not by locale, which matches compareTo.
     * Passing something that is not an Entry throws ClassCastException.
     */
    public boolean equals(Object pOther) {
      if (pOther == this) return true;

      Entry lOther = (Entry) pOther;
      if (lOther.iQualityValue == iQualityValue && lOther.iOrder == iOrder) return true;

      return false;
    }

    Locale getLocale() {
      return iLocale;
    }

    public String toString() {
      return iLocale.toString();
    }
  }

  /**
   * Entity class for handling locale entities where all the data is already given and unmodifiable.
   */
  private static final class LocaleEntry implements Map.Entry<String, List<Locale>> {

    /**
     * Placeholder with a null list and header. toString handles it separately so it does not
     * dereference null.
     */
    public static final LocaleEntry NONE = new LocaleEntry();

    private final String acceptLanguageHeader;
    private final Locale defaultLocale;
    private final List<Locale> localeList;

    private LocaleEntry() {
      this.localeList = null;
      this.acceptLanguageHeader = null;
      this.defaultLocale = Locale.getDefault();
    }

    public LocaleEntry(
        List<Locale> aLocales, String aAcceptLanguageHeader, Locale aDefaultLocale) {
      // Read-only view over the list passed in. computeEntry passes a fresh list from toList, so
      // nothing else holds it.
      this.localeList = Collections.unmodifiableList(aLocales);
      this.acceptLanguageHeader = aAcceptLanguageHeader;
      this.defaultLocale = aDefaultLocale;
    }

    public String getAcceptLanguageHeader() {
      return acceptLanguageHeader;
    }

    public Locale getDefaultLocale() {
      return defaultLocale;
    }

    public String getKey() {
      return getAcceptLanguageHeader();
    }

    public List<Locale> getLocaleList() {
      return localeList;
    }

    public List<Locale> getValue() {
      return getLocaleList();
    }

    public List<Locale> setValue(List<Locale> value) {
      throw new UnsupportedOperationException();
    }

    public String toString() {
      if (this != LocaleEntry.NONE) {
        StringBuilder lBuf = new StringBuilder();
        lBuf.append(acceptLanguageHeader).append(',').append(localeList.toString());
        return lBuf.toString();
      } else {
        return "NONE";
      }
    }
  }

  /** A subclass of LinkedHashMap bounded to 100 entries, evicting the eldest one. */
  private static final class ListCache extends LinkedHashMap<String, LocaleEntry> {

    private static final long serialVersionUID = 1L;

    /**
     * Evicts in insertion order, not access order, so the oldest header goes first even if it is
     * used often.
     */
    protected boolean removeEldestEntry(Map.Entry<String, LocaleEntry> eldest) {
      return size() > 100;
    }
  }

  /**
   * Just a very short and restricted substitute for java.util.List that allows to close
   * holes and extract the data easily (memory).
   */
  private static final class LocaleList {

    protected Locale[] buffer;
    protected int items;

    protected LocaleList(int aMaxEntries) {
      this.buffer = new Locale[aMaxEntries];
      this.items = 0;
    }

    public void append(Locale aLocale) {
      assert aLocale != null;
      if (this.items < this.buffer.length) {
        buffer[this.items++] = aLocale;
      } else {
        // Doubling from items assumes items > 0 when the buffer is full. A zero-capacity list
        // would fail here.
        Locale[] nb = new Locale[this.items * 2];
        System.arraycopy(this.buffer, 0, nb, 0, this.items);
        nb[this.items++] = aLocale;
        this.buffer = nb;
      }
    }

    public void appendIfNew(Locale aLocale) {
      if (indexOf(aLocale) < 0) append(aLocale);
    }

    /**
     * Moves an existing equal entry to the end instead of adding a duplicate.
     */
    public void appendUnique(Locale aLocale) {
      final int lExistingPos = indexOf(aLocale);
      if (lExistingPos >= 0) {
        final int lEntries = this.size();
        final int lLast = lEntries - 1;

        /* remove the existing entry, closing the gap, before appending it again */
        if (lExistingPos == lLast) buffer[lExistingPos] = null;
        else System.arraycopy(buffer, lExistingPos + 1, buffer, lExistingPos, lLast - lExistingPos);
        items--;
      }

      append(aLocale);
    }

    /**
     * Returns the element at the specified position in the buffer.
     *
     * @param index index of the element to return.
     * @return the element at the specified position.
     */
    public Locale at(int index) {
      return buffer[index];
    }

    public boolean contains(Locale aLocale) {
      return indexOf(aLocale) != -1;
    }

    /**
     * Returns the internal array, not a copy; only the first size() entries are valid.
     *
     * @return the internal buffer
     */
    protected Locale[] getArray() {
      return this.buffer;
    }

    /**
     * Returns the index in this list of the first occurrence of the specified element, or -1 if this
     * list does not contain this element.
     *
     * @param aLocale element to search for, must not be null.
     * @return the index in this list of the first occurrence of the specified element, or -1 if this
     *     list does not contain this element.
     */
    public int indexOf(Locale aLocale) {
      int lItems = size();
      for (int i = 0; i < lItems; i++) {
        if (aLocale.equals(at(i))) return i;
      }
      return -1;
    }

    /**
     * Moves a block of entries to a new position, using the space behind the last item as
     * temporary storage.
     *
     * @param aTo new position
     * @param aFrom old block start position
     * @param aLength old block length
     */
    public void move(int aTo, int aFrom, int aLength) {

      if (aFrom == aTo || aLength <= 0) return;

      // Ensures aLength free slots after the last item to hold the block temporarily. items does
      // not change.
      if (this.buffer.length - this.items < aLength) {
        Locale[] nb = new Locale[this.items + aLength];
        System.arraycopy(this.buffer, 0, nb, 0, this.items);
        this.buffer = nb;
      }

      /*
       * copy the block to end of buffer, no index collisions
       */
      System.arraycopy(this.buffer, aFrom, this.buffer, this.items, aLength);

      /* shift the entries between the two positions */
      if (aFrom > aTo) {
        // The block moves forward: the entries in [aTo, aFrom) shift right by aLength to make
        // room.
        System.arraycopy(this.buffer, aTo, this.buffer, aTo + aLength, aFrom - aTo);
      } else {
        // This branch assumes the block does not overlap the target. computeSortedEntry only ever
        // moves to an earlier position.
        System.arraycopy(this.buffer, aTo + aLength, this.buffer, aTo, aTo - aFrom);
      }

      /* move the block to the free space */
      System.arraycopy(this.buffer, this.items, this.buffer, aTo, aLength);
    }

    /**
     * Prepends the specified Locale to the beginning of this list.
     *
     * @param aLocale element to be prepended to this list.
     */
    public void prepend(Locale aLocale) {
      if (this.items < this.buffer.length) {
        System.arraycopy(this.buffer, 0, this.buffer, 1, this.items);
        buffer[0] = aLocale;
      } else {
        Locale[] nb = new Locale[this.items * 2];
        System.arraycopy(this.buffer, 0, nb, 1, this.items);
        nb[0] = aLocale;
        this.buffer = nb;
      }
      this.items++;
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return the number of elements in this list.
     */
    public int size() {
      return this.items;
    }

    public List<Locale> toList() {
      List<Locale> lList = new ArrayList<Locale>(this.items);
      for (int i = 0; i < this.items; i++) lList.add(this.buffer[i]);
      return lList;
    }

    public String toString() {
      int sz = size();
      StringBuilder b = new StringBuilder(sz * 6);
      b.append('{');
      for (int i = 0; i < sz; i++) {
        if (i > 0) b.append(',');
        b.append(at(i));
      }
      b.append('}');
      return b.toString();
    }
  }
}
