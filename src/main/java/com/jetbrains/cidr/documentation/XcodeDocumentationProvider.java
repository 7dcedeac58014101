/*
 * Finds documentation for a PSI element and uses the result either to build HTML or to extract
 * external URLs. The search first collects a USR list from the element and runs a USR-based
 * search. If that finds nothing, it falls back to a candidate search over entries supplied by
 * subclasses. Both generateDoc and getUrlFor go through doWithSearchResult, and each search step
 * runs inside a timing event span. External links open in the browser only when their scheme is in
 * a fixed set; dash-appcode links first activate the matching Swift or Objective-C docset.
 */
package com.jetbrains.cidr.documentation;

import com.google.gson.JsonObject;
import com.intellij.ide.BrowserUtil;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.ExternalDocumentationHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.UriUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.documentation.search.LanguageEntityType;
import com.jetbrains.cidr.documentation.search.SearchResult;
import com.jetbrains.cidr.documentation.search.SourceLanguage;
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateBasedSearch;
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateInfo;
import com.jetbrains.cidr.documentation.search.usrs.XcodeDocumentationUsrBasedSearch;
import com.jetbrains.cidr.documentation.search.usrs.XcodeDocumentationUsrInfo;
import com.jetbrains.cidr.documentation.search.usrs.XcodeDocumentationUsrProvider;
import com.jetbrains.cidr.util.events.CidrEventSpan;
import com.jetbrains.swift.psi.SwiftNameUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XcodeDocumentationProvider implements DocumentationProvider, ExternalDocumentationHandler {

  public static final Logger LOG = Logger.getInstance(XcodeDocumentationProvider.class);

  public static final String EXTERNAL_DOCUMENTATION_WAS_NOT_FOUND =
    "Documentation was not found!";

  /**
   * One delegate serves URL extraction, HTML building and link fetching, so all of them share one
   * implementation.
   */
  private final XcodeDocumentationProviderDelegate<?> myHtmlBuilderDelegate =
    XcodeDocumentationProviderDelegate.getInstance();

  @Override
  public @Nullable List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    // The empty list is the fallback, returned when the element is skipped or neither search finds
    // a result.
    return doWithSearchResult(element, originalElement, searchResult -> {
      JsonObject json = searchResult.getJson();
      return myHtmlBuilderDelegate.extractExternalDocumentationUrls(json, SourceLanguage.Companion.of(originalElement));
    }, Collections.emptyList());
  }

  /**
   * Called only by the fallback step of doWithSearchResult, after the USR search has produced no
   * result.
   */
  @NotNull
  protected abstract List<XcodeDocumentationCandidateInfo> collectDocumentationCandidates(@NotNull PsiElement element,
                                                                                          @Nullable PsiElement originalElement);

  /**
   * Returns falseVal for template elements or when both searches fail; otherwise returns whatever
   * fun yields. Per the contract, a non-null falseVal gives a non-null result.
   */
  @Contract("_, _, _, !null -> !null")
  private <T> @Nullable T doWithSearchResult(@NotNull PsiElement element,
                                             @Nullable PsiElement originalElement,
                                             @NotNull Function<? super @NotNull SearchResult, ? extends T> fun,
                                             @Nullable T falseVal) {
    // A template on either element skips all searching and span timing.
    if (isKnownToHaveNoDocumentation(element) || isKnownToHaveNoDocumentation(originalElement)) {
      return falseVal;
    }

    SearchResult searchResult = null;

    // USRs come from the original element when one is given, and from the resolved element
    // otherwise.
    PsiElement elementToFetchUSRs = (originalElement != null) ? originalElement : element;
    List<XcodeDocumentationUsrInfo> usrList = computeUnderSpan(element, "fetch_usr", () -> {
      return XcodeDocumentationUsrProvider.collectUsrList(elementToFetchUSRs);
    });
    // With no USRs, searchResult stays null and control falls through to the candidate search.
    if (!usrList.isEmpty()) {
      searchResult = computeUnderSpan(element, "search_usr", () -> {
        return new XcodeDocumentationUsrBasedSearch().search(usrList);
      });
    }
    else {
      log(element, "No documentation usr elements found");
    }

    // Also reached when the USR search ran but returned null.
    if (searchResult == null) {
      log(element, "No documentation found via usr search");
      searchResult = computeUnderSpan(element, "search_candidates", () -> {
        List<XcodeDocumentationCandidateInfo> candidates = collectDocumentationCandidates(element, originalElement);
        return XcodeDocumentationCandidateBasedSearch.search(candidates, element);
      });
    }

    // fun is only ever given a non-null result; its return value passes through unchanged.
    if (searchResult != null) {
      return fun.fun(searchResult);
    }
    log(element, "No documentation found via candidate search");
    return falseVal;
  }

  /**
   * Wraps block in a span named "documentation_" plus eventName, so "fetch_usr" is recorded as
   * "documentation_fetch_usr". The element text is passed as a lambda, so it is computed only if
   * the span asks for it. Try-with-resources closes the span even when block throws.
   */
  private static <T> T computeUnderSpan(@NotNull PsiElement element, @NotNull String eventName, @NotNull Function0<T> block) {
    try (CidrEventSpan ignored =
           new CidrEventSpan("documentation", () -> "documentation_" + eventName, element::getText)) {
      return block.invoke();
    }
  }

  private static boolean isKnownToHaveNoDocumentation(@Nullable PsiElement element) {
    // A null element never counts as lacking documentation.
    return element != null && SwiftNameUtil.isTemplate(element.getText());
  }

  @NotNull
  public static List<XcodeDocumentationCandidateInfo> candidateList(@NotNull String symbolName,
                                                                    @NotNull List<Pair<String, LanguageEntityType>> parentToEntityType) {
    // Builds one candidate per pair, all sharing symbolName, with pair.first as the parent and
    // pair.second as the entity type. An empty input list gives an empty candidate list.
    List<XcodeDocumentationCandidateInfo> list =
      ContainerUtil.map(parentToEntityType, pair -> XcodeDocumentationCandidateInfo.create(symbolName, pair.first, pair.second));
    return list;
  }

  @Override
  public boolean handleExternal(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    // Only the first URL is tried; if the list is empty, null is passed and doHandleExternalLink
    // returns false.
    String url = ContainerUtil.getFirstItem(getUrlFor(element, originalElement), null);
    return doHandleExternalLink(url, originalElement);
  }

  private static void selectMatchingDashLanguageDocset(@NotNull PsiElement originalElement) {
    SourceLanguage language = SourceLanguage.Companion.of(originalElement);
    String languageString;
    // Only Swift and Objective-C select a docset; any other language returns without opening
    // anything.
    switch (language) {
      case SWIFT:
        languageString = "swift";
        break;
      case OBJC:
        languageString = "objc";
        break;
      default:
        return;
    }

    // prevent_activation=true is part of the dash-plugin URL opened here, before the caller
    // browses the original link.
    BrowserUtil.browse("dash-plugin://activate_apple_language=" + languageString + "&prevent_activation=true");
  }

  /**
   * Only links whose scheme is in this set are opened by doHandleExternalLink; any other scheme is
   * refused.
   */
  private static final Set<String> ENABLED_EXTERNAL_SCHEMES = ContainerUtil.set(
    "http",
    "https",
    // Dash docset links
    "dash-appcode",
    "apple-reference-documentation"
  );

  @Override
  public boolean handleExternalLink(@Nullable PsiManager psiManager, @Nullable String link, @Nullable PsiElement context) {
    return doHandleExternalLink(link, context);
  }

  private static boolean doHandleExternalLink(@Nullable String link, @Nullable PsiElement psiElement) {
    // A null link or a link without a scheme gives a null scheme, so the result is false and
    // nothing is browsed.
    String scheme = (link != null ? UriUtil.splitScheme(link).first : null);
    boolean result = scheme != null && ENABLED_EXTERNAL_SCHEMES.contains(scheme);
    if (result) {
      // The docset is switched first so that the dash-appcode link opens in the docset for the
      // context element's language.
      if (psiElement != null && "dash-appcode".equals(scheme)) {
        selectMatchingDashLanguageDocset(psiElement);
      }
      BrowserUtil.browse(link);
    }
    return result;
  }

  public boolean canFetchDocumentationLink(@Nullable String link) {
    return myHtmlBuilderDelegate.canFetchDocumentationLink(link);
  }

  @Override
  public boolean canHandleExternal(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    // Always false, whatever the arguments.
    return false;
  }

  @NotNull
  @Override
  public String fetchExternalDocumentation(@NotNull String link, @Nullable PsiElement element) {
    String externalDocumentation = myHtmlBuilderDelegate.fetchDocumentation(link, element);
    // A null result from the delegate is replaced by the fixed message, so this method never
    // returns null.
    String string = ObjectUtils.notNull(externalDocumentation, EXTERNAL_DOCUMENTATION_WAS_NOT_FOUND);
    return string;
  }

  @Override
  public @Nullable String generateDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    return doWithSearchResult(element, originalElement, searchResult -> {
      String html = myHtmlBuilderDelegate.buildDocumentationHtml(searchResult, element);
      // nullize turns empty HTML into null, so an empty page reads as no documentation.
      return StringUtil.nullize(html);
    }, null);
  }

  private static void log(@NotNull PsiElement element, @NotNull String text) {
    // The guard skips building the message, including the element text, when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(text + " for element '" + element.getText() + "'");
    }
  }
}
