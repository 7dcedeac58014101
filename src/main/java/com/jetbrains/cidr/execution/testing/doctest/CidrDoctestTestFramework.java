/*
 * Plugs doctest into the CIDR test framework. The constructor registers the PSI element kinds to
 * scan, and the probe methods classify symbols through standardProbe. Tests are recognised by the
 * macro names in DOCTEST_TEST_MACRO_NAMES, and per-file links come from CidrDoctestTestUtil. A
 * whole file gets a scope whose pattern is built from its escaped file name. For each scope
 * element, myGenerator builds a bracketed test path and hands it to CidrDoctestTestLinker, which
 * derives the configuration name, the command-line pattern and whether the element is a single
 * test.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsAndGeneratorFramework;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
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

public class CidrDoctestTestFramework extends CidrTestWithScopeElementsAndGeneratorFramework {
  @NonNls
  public static final String DOCTEST_HEADER_NAME = "doctest.h";

  /**
   * Both the short and the DOCTEST_-prefixed spellings are listed, so extractTest recognises a
   * test holder written either way.
   */
  @NonNls
  public static final Set<String> DOCTEST_TEST_MACRO_NAMES =
    ContainerUtil.immutableSet("SCENARIO",
                               "TEST_CASE",
                               "TEST_CASE_TEMPLATE",
                               "TEST_CASE_TEMPLATE_DEFINE",
                               "DOCTEST_SCENARIO",
                               "DOCTEST_TEST_CASE",
                               "DOCTEST_TEST_CASE_TEMPLATE",
                               "DOCTEST_TEST_CASE_TEMPLATE_DEFINE");

  public static CidrDoctestTestFramework getInstance() {
    return getInstance(CidrDoctestTestFramework.class);
  }

  /**
   * Each generator has no cached state. Every getter rebuilds a CidrDoctestTestLinker from
   * getTestPath, so its values follow the owner's current suite and test names.
   */
  private final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> myGenerator =
    new Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator>() {
      @Override
      public CidrTestScopeElementImpl.AbstractPropertiesGenerator fun(CidrTestScopeElementImpl testScopeElement) {
        return new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testScopeElement) {

          @NotNull
          private CidrDoctestTestLinker getLinker() {
            return CidrDoctestTestLinker.create(getTestPath());
          }

          @NotNull
          @Override
          public String getConfigurationName() {
            return getLinker().getConfigurationName();
          }

          @NotNull
          @Override
          public String getPattern() {
            return getLinker().getPatternForCommandLine();
          }

          @Override
          public boolean isTest() {
            return getLinker().isTest();
          }

          @NotNull
          @Override
          public String getTestPath() {
            // A virtual path holder already carries its own path, so the default is kept.
            // Otherwise the names are escaped and wrapped in brackets.
            if (myOwner.isVirtualPathHolder()) {
              return super.getTestPath();
            }
            else if (myOwner.getTestName() != null) {
              // A test without a suite still yields two parts because notNullize gives an empty
              // first part, e.g. "[][t]". The linker then treats it as a test. A suite "A,B" with
              // test "t" gives "[A\,B][t]".
              return String.format("[%s][%s]", CidrDoctestTestLinker.escapeCommandChars(StringUtil.notNullize(myOwner.getSuiteName())), CidrDoctestTestLinker.escapeCommandChars(myOwner.getTestName()));
            }
            else if (myOwner.getSuiteName() != null) {
              return String.format("[%s]", CidrDoctestTestLinker.escapeCommandChars(myOwner.getSuiteName()));
            }
            // With neither name set, the empty path reaches the linker as a single unwrapped part.
            return "";
          }
        };
      }
    };

  public CidrDoctestTestFramework() {
    // These element classes are the PSI kinds the base framework inspects when looking for tests.
    super("doctest Test", OCMacroCall.class, OCCppNamespace.class, OCStruct.class, OCDeclarator.class, OCFunctionDefinition.class);
  }

  @NotNull
  @Override
  protected CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file) {
    // The framework version is detected from how the DOCTEST_TEST_CASE macro is imported into the
    // file.
    return getFrameworkVersionUsingImportedMacro(file, "DOCTEST_TEST_CASE");
  }

  @NotNull
  @Override
  public String getPatternSeparatorInCommandLine() {
    // Several patterns are joined with commas on the command line, which is why escapeCommandChars
    // escapes ',' inside names.
    return ",";
  }

  @Override
  @Contract("null, null, _ -> false")
  public boolean isTestGlobalVar(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    // Global variables, structs and namespaces all go through standardProbe, each paired with its
    // own PSI class and symbol kind.
    return standardProbe(symbol, element, OCDeclarator.class, project, OCSymbolKind.GLOBAL_VARIABLE);
  }

  @Override
  @Contract("null, null, _ -> false")
  public boolean isTestClassOrStruct(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    return standardProbe(symbol, element, OCStruct.class, project, OCSymbolKind.STRUCT);
  }

  @Override
  @Contract("null, null, _ -> false")
  public boolean isTestNamespace(@Nullable OCSymbol symbol, @Nullable PsiElement element, @NotNull Project project) {
    return standardProbe(symbol, element, OCCppNamespace.class, project, OCSymbolKind.NAMESPACE);
  }

  @NotNull
  @NonNls
  @Override
  public String getProtocolPrefix() {
    return "doctest://";
  }

  @Nullable
  @Override
  protected CidrTestScopeElement extractTest(@NotNull PsiElement element) {
    return getTestObjectFromTestHolder(element, DOCTEST_TEST_MACRO_NAMES);
  }

  @Nullable
  @Override
  protected CidrTestScopeElement createFileTestObjectIfPossible(@NotNull PsiFile file) {
    // The pattern supplier runs lazily and reads the file's virtual file name at that time. The
    // name is escaped so that commas or brackets in it cannot split the pattern.
    return CidrTestScopeElementImpl.createTestScopeElementForFile(file, () -> "[#*" + CidrDoctestTestLinker.escapeCommandChars(file.getVirtualFile().getName()) + "]");
  }

  @NotNull
  @Override
  protected Map<String, CidrTestScopeElement> createTestObjectsDirectly(@NotNull PsiFile file) {
    return CidrDoctestTestUtil.createTestLinks(file);
  }

  @Override
  @NotNull
  public Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    // The same generator instance is handed out on every call.
    return myGenerator;
  }
}
