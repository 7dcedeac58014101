package com.jetbrains.cidr.execution.testing;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test framework whose test objects get their path, pattern and configuration name from one
 * properties generator, so tests found in the source, tests named by a run and tests read back from
 * the cache agree on them.
 */
public abstract class CidrTestWithScopeElementsAndGeneratorFramework extends CidrTestWithScopeElementsFramework<CidrTestScopeElement> {
  @SafeVarargs
  protected CidrTestWithScopeElementsAndGeneratorFramework(@NonNls @NotNull String testFrameworkId,
                                                          @NotNull Class<? extends PsiElement> @NotNull ... testHolderClass) {
    super(testFrameworkId, testHolderClass);
  }

  @NotNull
  protected abstract Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator();

  /**
   * The test objects of a file are found again whenever the file changes.
   */
  @Override
  protected long getFileVersion(@NotNull PsiFile file) {
    return file.getModificationStamp();
  }

  @Override
  public CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suite, @Nullable String test) {
    return CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest(suite, test, getGenerator());
  }

  /**
   * The test path of a suite and test a run of this framework reported, or null when the run was of
   * another framework (testSource is the reporting framework's protocol).
   */
  @Nullable
  public String generateTestPath(String suitePath, String testPath, @NotNull String testSource) {
    CidrTestScopeElement element = generateVirtualTestScopeElement(suitePath, testPath, testSource);
    return element == null ? null : element.getTestPath();
  }

  /**
   * The test object of a suite and test a run of this framework reported, or null when the run was
   * of another framework.
   */
  @Nullable
  public CidrTestScopeElement generateVirtualTestScopeElement(String suitePath, String testPath, @NotNull String testSource) {
    return null;
  }

  @Override
  @NotNull
  protected CidrTestScopeSerializer<CidrTestScopeElement> getTestSerializer() {
    return CidrTestScopeElementImpl.getTestSerializer(getGenerator());
  }
}
