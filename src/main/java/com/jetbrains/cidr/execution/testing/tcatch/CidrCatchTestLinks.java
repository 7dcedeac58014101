package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the Catch tests of a file: each test macro call named by a string. Catch reports a scenario
 * as "Scenario: " followed by its name, so scenarios are named that way.
 */
public final class CidrCatchTestLinks {
  @NonNls private static final String SCENARIO_PREFIX = "Scenario: ";

  private CidrCatchTestLinks() {
  }

  /**
   * @return the file's tests by test name
   */
  @NotNull
  public static Map<String, CidrTestScopeElement> createTestLinks(@NotNull PsiFile file) {
    Map<String, CidrTestScopeElement> links = new LinkedHashMap<>();
    for (OCMacroCall call : PsiTreeUtil.findChildrenOfType(file, OCMacroCall.class)) {
      OCReferenceElement reference = call.getMacroReferenceElement();
      String macro = reference == null ? null : reference.getName();
      if (macro == null || !CidrCatchTestConstants.CATCH_TEST_MACRO_NAMES.contains(macro)) continue;
      String name = getStringArgument(call);
      if (name == null) continue;
      String test = macro.endsWith("SCENARIO") || macro.endsWith("SCENARIO_METHOD") ? SCENARIO_PREFIX + name : name;
      links.put(test, CidrTestScopeElementImpl.createTestScopeElementForCaching(
        test, null, call.getComplexOffset(), test, file, OCSymbolKind.FUNCTION_DECLARATION, CidrCatchTestElements.getGenerator()));
    }
    return links;
  }

  /**
   * The first string literal argument without its quotes (TEST_CASE_METHOD names its fixture first).
   */
  @Nullable
  private static String getStringArgument(@NotNull OCMacroCall call) {
    List<OCMacroCallArgument> arguments = call.getArguments();
    for (OCMacroCallArgument argument : arguments) {
      String text = argument.getText();
      if (text == null) continue;
      text = text.trim();
      if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) return text.substring(1, text.length() - 1);
    }
    return null;
  }
}
