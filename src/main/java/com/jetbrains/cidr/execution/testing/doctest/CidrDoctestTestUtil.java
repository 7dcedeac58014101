/*
 * Scans a file's macro calls for doctest test macros whose first argument is a string literal, and
 * builds a cached test object for each one, keyed by suite and name. The suite comes from the
 * nearest enclosing namespace whose first child is a suite macro call. Helpers read a macro's name
 * from its reference and strip the quotes from its first argument. Calls without a string name are
 * skipped.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the doctest tests of a file: each test macro call named by a string, in the suite of the
 * TEST_SUITE block around it.
 */
public final class CidrDoctestTestUtil {
  /**
   * Both spellings of the suite macro are accepted.
   */
  @NonNls private static final Set<String> SUITE_MACRO_NAMES = Set.of("TEST_SUITE", "DOCTEST_TEST_SUITE");

  private CidrDoctestTestUtil() {
  }

  /**
   * @return the file's tests by "suite::name" (just "name" outside a suite)
   */
  @NotNull
  public static Map<String, CidrTestScopeElement> createTestLinks(@NotNull PsiFile file) {
    // Keeps tests in the order the PSI search yields them; a later test with the same key replaces
    // the value but keeps the first one's position.
    Map<String, CidrTestScopeElement> links = new LinkedHashMap<>();
    CidrDoctestTestFramework framework = CidrDoctestTestFramework.getInstance();
    for (OCMacroCall call : PsiTreeUtil.findChildrenOfType(file, OCMacroCall.class)) {
      if (!CidrDoctestTestFramework.DOCTEST_TEST_MACRO_NAMES.contains(getMacroName(call))) continue;
      String test = getStringArgument(call);
      if (test == null) continue;
      String suite = getEnclosingSuite(call);
      // A test named "adds" inside a suite named "math" gives the key math::adds; outside any
      // suite the key is just adds.
      String key = suite == null ? test : suite + "::" + test;
      links.put(key, CidrTestScopeElementImpl.createTestScopeElementForCaching(
        test, suite, call.getComplexOffset(), key, file, OCSymbolKind.FUNCTION_DECLARATION, framework.getGenerator()));
    }
    return links;
  }

  @Nullable
  private static String getEnclosingSuite(@NotNull PsiElement element) {
    // Walks outward from the call, so the innermost suite wins. If that suite's name is not a
    // string literal, the result is null rather than an outer suite.
    for (OCCppNamespace namespace = PsiTreeUtil.getParentOfType(element, OCCppNamespace.class);
         namespace != null;
         namespace = PsiTreeUtil.getParentOfType(namespace, OCCppNamespace.class)) {
      // A namespace counts as a suite only when its first child is a call to one of the suite
      // macros.
      if (namespace.getFirstChild() instanceof OCMacroCall suiteCall && SUITE_MACRO_NAMES.contains(getMacroName(suiteCall))) {
        return getStringArgument(suiteCall);
      }
    }
    return null;
  }

  @Nullable
  private static String getMacroName(@NotNull OCMacroCall call) {
    OCReferenceElement reference = call.getMacroReferenceElement();
    // Null when the call has no macro reference, so such a call matches no macro name.
    return reference == null ? null : reference.getName();
  }

  /**
   * The first argument when it is a string literal, without its quotes.
   */
  @Nullable
  private static String getStringArgument(@NotNull OCMacroCall call) {
    List<OCMacroCallArgument> arguments = call.getArguments();
    if (arguments.isEmpty()) return null;
    String text = arguments.get(0).getText();
    if (text == null) return null;
    text = text.trim();
    // "adds" with its quotes gives adds, and "" gives an empty name. A single quote character or
    // an unquoted identifier gives null, because at least two characters, quoted at both ends, are
    // needed.
    return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : null;
  }
}
