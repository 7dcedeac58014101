/*
 * Connects Catch tests to the IDE's C/C++ test support. Files that import the INTERNAL_CATCH_TEST
 * macro get a framework version. Test cases are found by the macro names in
 * CATCH_TEST_MACRO_NAMES, and each file also gets a scope element of its own. For each test
 * object, the properties generator asks a fresh CidrCatchTestLinker, built from the test path, for
 * the run configuration name and the command-line pattern. Nothing is cached, so renaming a test
 * changes both results on the next call.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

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
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrCatchTestFramework extends CidrTestWithScopeElementsAndGeneratorFramework {
  public static final String CATCH_HEADER_NAME = "catch.hpp";
  /**
   * Holds each macro in its plain form and its CATCH_-prefixed form. extractTest matches macro
   * calls against this set.
   */
  public static final Set<String> CATCH_TEST_MACRO_NAMES = ContainerUtil.immutableSet(
    "SCENARIO", "SCENARIO_METHOD",
    "TEST_CASE", "TEST_CASE_METHOD", "METHOD_AS_TEST_CASE", "REGISTER_TEST_CASE", "ANON_TEST_CASE",

    "CATCH_SCENARIO", "CATCH_SCENARIO_METHOD",
    "CATCH_TEST_CASE", "CATCH_TEST_CASE_METHOD", "CATCH_METHOD_AS_TEST_CASE", "CATCH_REGISTER_TEST_CASE", "CATCH_ANON_TEST_CASE");

  /**
   * getTestPath returns this when the owner has no test name, for example an ANON_TEST_CASE.
   */
  public static final String NULL_TEST_PRESENTATION_NAME = "Anonymous test case *";


  public static CidrCatchTestFramework getInstance() {
    return getInstance(CidrCatchTestFramework.class);
  }


  public CidrCatchTestFramework() {
    super("Catch Test", getCidrTopLevelChangesModificationTracker(), OCFile.class, OCMacroCall.class, OCDeclarator.class, OCFunctionDefinition.class);
  }

  @NotNull
  @Override
  protected CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file) {
    // The framework version comes from how this internal macro is imported into the file.
    return getFrameworkVersionUsingImportedMacro(file, "INTERNAL_CATCH_TEST");
  }

  @NotNull
  @Override
  public String getPatternSeparatorInCommandLine() {
    // CidrCatchTestLinker.prepareTestPathForPattern escapes commas inside names, so a comma within
    // a test name is not read as a separator here.
    return ",";
  }

  @Override
  @Contract("null, null, _ -> false")
  public boolean isTestMethodOrFunction(@Nullable final OCSymbol symbol,
                                        @Nullable final PsiElement element,
                                        @NotNull final Project project) {
    return standardProbe(symbol, element, OCFunctionDefinition.class, project, OCSymbolKind.FUNCTION_DECLARATION);
  }

  @NotNull
  @Override
  protected String getProtocolPrefix() {
    return "catch://";
  }

  @Nullable
  @Override
  protected CidrTestScopeElement extractTest(@NotNull PsiElement element) {
    return getTestObjectFromTestHolder(element, CATCH_TEST_MACRO_NAMES);
  }

  @Nullable
  @Override
  protected CidrTestScopeElement createFileTestObjectIfPossible(@NotNull PsiFile file) {
    // The supplier builds the file's scope name only when it is asked for: "[#" plus the file name
    // without extension plus "]". For example, "math_test.cpp" gives "[#math_test]".
    return CidrTestScopeElementImpl.createTestScopeElementForFile(file, () -> '[' + "#" + file.getVirtualFile().getNameWithoutExtension() + ']');
  }

  @NotNull
  @Override
  protected Map<String, CidrTestScopeElement> createTestObjectsDirectly(@NotNull PsiFile file) {
    // Test objects are keyed by string and built by CidrCatchTestUtil from the file's contents.
    return CidrCatchTestUtil.createTestLinks(file);
  }

  @NotNull
  public Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return myGenerator;
  }

  /**
   * Each test object gets its own generator instance, and that instance reads the object through
   * myOwner.
   */
  private final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> myGenerator =
    (testObject) -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testObject) {
      @NotNull
      private CidrCatchTestLinker getLinker() {
        // A new linker is parsed from getTestPath on every call, so the name and the pattern
        // always match the current path.
        return CidrCatchTestLinker.create(getTestPath());
      }

      @NotNull
      @Override
      public String getConfigurationName() {
        return getLinker().getConfigurationName();
      }

      @NotNull
      public String getPattern() {
        return getLinker().getPatternForCommandLine();
      }

      @NotNull
      @Override
      public String getTestPath() {
        // Virtual path holders keep the inherited path. Any other owner uses its test name, or
        // "Anonymous test case *" when the name is null.
        return myOwner.isVirtualPathHolder() ? super.getTestPath() : StringUtil.notNullize(myOwner.getTestName(), NULL_TEST_PRESENTATION_NAME);
      }
    };
}
