package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsAndGeneratorFramework;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;

import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrCatchTestFramework extends CidrTestWithScopeElementsAndGeneratorFramework {
  public static CidrCatchTestFramework getInstance() {
    return getInstance(CidrCatchTestFramework.class);
  }

  public CidrCatchTestFramework() {
    super("Catch Test", OCMacroCall.class, OCDeclarator.class, OCFunctionDefinition.class);
  }

  @NotNull
  protected CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file) {
    return getFrameworkVersionUsingImportedMacro(file, "INTERNAL_CATCH_TEST");
  }

  @NotNull
  public String getPatternSeparatorInCommandLine() {
    // Several test patterns passed on one command line are joined by commas.
    return ",";
  }

  @Contract("null, null, _ -> false")
  public boolean isTestMethodOrFunction(@Nullable OCSymbol symbol, @Nullable PsiElement sourceElementWithSymbolReference, @NotNull Project project) {
    // The base probe accepts only a function-definition element with a function-declaration symbol
    // kind; as the contract states, a null symbol and a null element always give false.
    return standardProbe(symbol, sourceElementWithSymbolReference, OCFunctionDefinition.class, project, OCSymbolKind.FUNCTION_DECLARATION);
  }

  @Nullable
  public String generateTestPath(String suiteName, String testName, @NotNull String smTestKind) {
    // Only the "catch" test kind gets a path; any other kind returns null so another framework can
    // handle it.
    if ("catch".equals(smTestKind)) {
      CidrTestScopeElement testScopeElement =
        CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest(suiteName, testName, getGenerator());
      String location = testScopeElement.getTestPath();
      return CidrCatchTestLinker.getLocationWrapperIfNeed(location);
    }
    else {
      return null;
    }
  }

  @NonNls
  @NotNull
  public String getProtocolPrefix() {
    return "catch://";
  }

  @Override
  @Nullable
  protected CidrTestScopeElement extractTest(@NotNull PsiElement element) {
    return getTestObjectFromTestHolder(element, CidrCatchTestConstants.CATCH_TEST_MACRO_NAMES);
  }

  @Override
  @Nullable
  protected CidrTestScopeElement createFileTestObjectIfPossible(@NotNull PsiFile file) {
    // The file pattern is the base name in Catch tag form, e.g. tests/math_ops.cpp gives
    // "[#math_ops]".
    return CidrTestScopeElementImpl.createTestScopeElementForFile(file, () -> "[#" + file.getVirtualFile().getNameWithoutExtension() + "]");
  }

  @NotNull
  protected Map<String, CidrTestScopeElement> createTestObjectsDirectly(@NotNull PsiFile file) {
    return CidrCatchTestLinks.createTestLinks(file);
  }

  @NotNull
  public Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return CidrCatchTestElements.getGenerator();
  }

  @NotNull
  protected String getTestUrl(@NotNull CidrTestScopeElement element) {
    // The path is wrapped the same way as in generateTestPath, so URLs and generated paths stay
    // consistent.
    return getProtocolPrefix() + CidrCatchTestLinker.getLocationWrapperIfNeed(element.getTestPath());
  }
}
