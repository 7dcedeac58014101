/*
 * Plugs Google Test into the shared C/C++ test-framework machinery. It tells the base class which
 * PSI element classes and declarator symbol kinds can carry tests, derives the framework version
 * from a file, and recognises test macros, structs and functions. Test objects for a file come
 * from the test index under the "gtest" source tag. Building virtual scope elements and their
 * property generator is delegated to CidrGoogleTestElements, so path formatting is kept there
 * rather than here.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.CidrTestIndexProvider;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsAndGeneratorFramework;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrGoogleTestFramework extends CidrTestWithScopeElementsAndGeneratorFramework
{
  /**
   * Symbol kinds assigned to myDeclaratorKinds in the constructor, so declarators resolving to
   * global variables, their predeclarations or typedefs are considered too.
   */
  private static final OCSymbolKind[] DECL_KINDS = new OCSymbolKind[]{
    OCSymbolKind.GLOBAL_VARIABLE, OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION, OCSymbolKind.TYPEDEF
  };

  /**
   * Looks the instance up by class through CidrTestFrameworkBase instead of constructing a new
   * one; the language support class obtains its framework this way.
   */
  public static CidrGoogleTestFramework getInstance()
  {
    return CidrTestFrameworkBase.getInstance(CidrGoogleTestFramework.class);
  }

  public CidrGoogleTestFramework()
  {
    // The class array lists the PSI element types the base class may inspect for tests: macro
    // calls, structs, function definitions and declarators.
    super("Google Test", new Class[]{OCMacroCall.class, OCStruct.class, OCFunctionDefinition.class, OCDeclarator.class});
    myDeclaratorKinds = DECL_KINDS;
  }

  @Override
  @RequiresReadLock
  protected @NotNull CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file)
  {
    // Only a soft assertion: a call without read access is reported, but the version lookup still
    // goes ahead.
    ThreadingAssertions.softAssertReadAccess();
    // The version is derived from how the GTEST_TEST macro is imported into this file.
    return getFrameworkVersionUsingImportedMacro(file, "GTEST_TEST");
  }

  @Override
  public boolean isTestMacroCandidate(@NotNull PsiElement element, @NotNull Set<String> testMacroNames)
  {
    // Any macro call counts as a candidate unless it sits inside a function declaration; the
    // testMacroNames set is not consulted here.
    return element instanceof OCMacroCall
           && PsiTreeUtil.getParentOfType(element, OCFunctionDeclaration.class) == null;
  }

  @Override
  public @NotNull String getPatternSeparatorInCommandLine()
  {
    // Separator placed between test patterns when several are combined on the command line.
    return ":";
  }

  @Override
  public @NonNls @NotNull String getProtocolPrefix()
  {
    return "gtest://";
  }

  @Override
  protected @Nullable CidrTestScopeElement extractTest(@NotNull PsiElement element)
  {
    // Resolves a test only through the macro names listed in CidrGoogleTestConstants.
    return getTestObjectFromTestHolder(element, CidrGoogleTestConstants.GOOGLE_TEST_MACRO_NAMES);
  }

  @Override
  @Contract("null, null, _ -> false")
  public boolean isTestClassOrStruct(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project)
  {
    // Both probes share standardProbe and differ only in the PSI class and symbol kind they
    // accept; per the contract, a null symbol together with a null element always yields false.
    return standardProbe(symbol, element, OCStruct.class, project, new OCSymbolKind[]{OCSymbolKind.STRUCT});
  }

  @Override
  @Contract("null, null, _ -> false")
  public boolean isTestMethodOrFunction(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project)
  {
    return standardProbe(symbol, element, OCFunctionDefinition.class, project, new OCSymbolKind[]{OCSymbolKind.FUNCTION_DECLARATION});
  }

  @Override
  public @Nullable CidrTestScopeElement generateVirtualTestScopeElement(String suitePath, String testPath, @NotNull String testSource)
  {
    // Only the "gtest" source tag yields an element; any other tag returns null.
    return "gtest".equals(testSource)
           ? CidrGoogleTestElements.createTestScopeElementForSuiteAndTest(suitePath, testPath)
           : null;
  }

  @Override
  protected @NotNull Map<String, CidrTestScopeElement> createTestObjectsDirectly(@NotNull PsiFile file)
  {
    // Uses the same "gtest" tag that generateVirtualTestScopeElement accepts.
    return CidrTestIndexProvider.INSTANCE.gatherTestLinks(file, "gtest");
  }

  public @NotNull CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suiteName, @Nullable String testName)
  {
    return CidrGoogleTestElements.createTestScopeElementForSuiteAndTest(suiteName, testName);
  }

  @Override
  public @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator()
  {
    return CidrGoogleTestElements.getGenerator();
  }
}
