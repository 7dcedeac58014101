package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the Google Test tests of a file from its test macro calls.
 */
public final class CidrGoogleTestUtil {
  private CidrGoogleTestUtil() {
  }

  /**
   * Each TEST(Suite, Name)-like call gives a test, keyed by the class the macro defines
   * ("Suite_Name_Test"), and its suite, keyed by the suite name.
   */
  @NotNull
  public static Map<String, CidrTestScopeElement> createTestLinks(@NotNull PsiFile file) {
    Map<String, CidrTestScopeElement> links = new LinkedHashMap<>();
    for (OCMacroCall call : PsiTreeUtil.findChildrenOfType(file, OCMacroCall.class)) {
      OCReferenceElement reference = call.getMacroReferenceElement();
      if (reference == null || !CidrGoogleTestConstants.GOOGLE_TEST_MACRO_NAMES.contains(reference.getName())) continue;
      List<OCMacroCallArgument> arguments = call.getArguments();
      if (arguments.size() < 2) continue;
      String suite = extractArgumentValue(arguments.get(0));
      String test = extractArgumentValue(arguments.get(1));
      if (suite == null || test == null) continue;

      CidrGoogleTestLinker linker = CidrGoogleTestLinker.create("");
      linker.suite = suite;
      String suitePath = linker.getPath();
      links.putIfAbsent(suite, CidrTestScopeElementImpl.createTestScopeElementForCaching(
        null, suitePath, call.getComplexOffset(), suite, file, OCSymbolKind.STRUCT, CidrGoogleTestElements.getGenerator()));

      String key = suite + "_" + test + "_Test";
      links.put(key, CidrTestScopeElementImpl.createTestScopeElementForCaching(
        "test:" + test, suitePath, call.getComplexOffset(), key, file, OCSymbolKind.STRUCT, CidrGoogleTestElements.getGenerator()));
    }
    return links;
  }

  /**
   * The suite and test of a class a test macro defined, read from the TEST(Suite, Name)-like call
   * around its definition; null for any other class.
   */
  @Nullable
  public static Couple<String> extractGoogleTestName(@NotNull OCStructSymbol symbol, @NotNull Project project) {
    OCMacroCall call = PsiTreeUtil.getNonStrictParentOfType(symbol.locateDefinition(project), OCMacroCall.class);
    if (call == null) return null;
    OCReferenceElement reference = call.getMacroReferenceElement();
    if (reference == null || !CidrGoogleTestConstants.GOOGLE_TEST_MACRO_NAMES.contains(reference.getName())) return null;
    List<OCMacroCallArgument> arguments = call.getArguments();
    if (arguments.size() < 2) return null;
    String suite = extractArgumentValue(arguments.get(0));
    String test = extractArgumentValue(arguments.get(1));
    return suite == null || test == null ? null : Couple.of(suite, test);
  }

  /**
   * The identifier a macro argument names, or null when it is empty or not an identifier.
   */
  @Nullable
  public static String extractArgumentValue(@NotNull OCMacroCallArgument argument) {
    String text = argument.getText();
    if (text == null) return null;
    text = text.trim();
    if (text.isEmpty() || !Character.isJavaIdentifierStart(text.charAt(0))) return null;
    for (int i = 1; i < text.length(); i++) {
      if (!Character.isJavaIdentifierPart(text.charAt(i))) return null;
    }
    return text;
  }
}
