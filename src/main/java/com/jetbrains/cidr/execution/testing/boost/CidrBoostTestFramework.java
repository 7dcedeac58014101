package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsAndGeneratorFramework;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;

import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrBoostTestFramework extends CidrTestWithScopeElementsAndGeneratorFramework {

  public static CidrBoostTestFramework getInstance() {
    return getInstance(CidrBoostTestFramework.class);
  }

  public CidrBoostTestFramework() {
    // The display name comes first, then the three PSI classes this framework inspects. The
    // namespace and function classes appear again in the two probes below.
    super("Boost Test", OCMacroCall.class, OCCppNamespace.class, OCFunctionDefinition.class); //$NON-NLS-1$

  }

  @NotNull
  @Override
  protected CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file) {
    // The version comes from how the BOOST_AUTO_TEST_CASE macro is imported into the file, not
    // from the header-name constant.
    return getFrameworkVersionUsingImportedMacro(file, "BOOST_AUTO_TEST_CASE"); //$NON-NLS-1$
  }

  @NotNull
  @Override
  @NonNls
  public String getPatternSeparatorInCommandLine() {
    return CidrBoostTestConstants.COMMAND_LINE_PATTERN_SEPARATOR;
  }

  @NotNull
  @Override
  @NonNls
  public String getProtocolPrefix() {
    return CidrBoostTestLocationProvider.PROTOCOL_PREFIX;
  }

  @Nullable
  @Override
  protected CidrTestScopeElement extractTest(@NotNull PsiElement element) {
    return getTestObjectFromTestHolder(element, CidrBoostTestConstants.BOOST_TEST_MACRO_NAMES);
  }

  @Contract("null, null, _ -> false")
  @Override
  public boolean isTestMethodOrFunction(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    // Both probes use standardProbe and differ only in the PSI class and the symbol kind. By the
    // contract, a null symbol together with a null element gives false.
    return standardProbe(symbol, element, OCFunctionDefinition.class, project, OCSymbolKind.FUNCTION_DECLARATION);
  }

  @Contract("null, null, _ -> false")
  @Override
  public boolean isTestNamespace(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    return standardProbe(symbol, element, OCCppNamespace.class, project, OCSymbolKind.NAMESPACE);
  }

  @Nullable
  @Override
  public String generateTestPath(String suitePath, String testPath, @NotNull String testSource) {
    // Only the boost source is rebuilt. For example, suite S, test T and source boost give the
    // path of a scope element built for S and T; any other source gives null.
    return CidrBoostTestLocationProvider.PROTOCOL.equals(testSource)
           ? CidrBoostTestElements.createTestScopeElementForSuiteAndTest(suitePath, testPath).getTestPath()
           : null;
  }

  @NotNull
  @Override
  protected Map<String, CidrTestScopeElement> createTestObjectsDirectly(@NotNull PsiFile file) {
    // The map comes straight from CidrBoostTestUtil.createTestLinks, with no filtering here.
    return CidrBoostTestUtil.createTestLinks(file);
  }

  @NotNull
  @Override
  protected Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return CidrBoostTestElements.getGenerator();
  }
}
