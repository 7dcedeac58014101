package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.jetbrains.cidr.execution.testing.xctest.OCTestCommonUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkType;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The XCTest tests of a project as the Xcode schemes and run configurations see them: the test
 * index of the Objective-C test framework.
 */
public final class XCTestFramework {
  private XCTestFramework() {
  }

  /** Whether the test index holds all files of the project. */
  public static boolean isIndexed(@NotNull Project project) {
    return OCUnitTestFramework.getInstance().getUpdater(project).isIndexed();
  }

  /** Runs the runnable once the test index holds all files: at once when it does. */
  public static void runWhenIndexed(@NotNull Project project, @NotNull Runnable runnable) {
    OCUnitTestFramework.getInstance().getUpdater(project).runWhenIndexed(runnable);
  }

  /** Whether the test framework applies to the file. */
  public static boolean isAvailable(@Nullable PsiFile file) {
    return OCUnitTestFramework.getInstance().isAvailable(file);
  }

  public static void consumeTestObjects(@NotNull Project project, @NotNull Processor<? super OCUnitTestObject> processor) {
    OCUnitTestFramework.getInstance().consumeTestObjects(project, null, processor);
  }

  /** The suites and tests at a test path ("Suite" or "Suite/test"), or all with a null path. */
  @NotNull
  public static Collection<OCUnitTestObject> collectTestObjects(@Nullable String pathToFind, @NotNull Project project,
                                                                @Nullable GlobalSearchScope scope) {
    return OCUnitTestFramework.getInstance().collectTestObjects(pathToFind, project, scope);
  }

  /** Changes whenever the test index of the project changes; cached test locations live until then. */
  @NotNull
  public static ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    return OCUnitTestFramework.getInstance().getUpdater(project);
  }

  /** The test frameworks (XCTest, Quick, Kiwi) that the indexed tests of the target use; empty before any was seen. */
  @NotNull
  public static Set<OCTestFrameworkType> getUsedFrameworks(@NotNull PBXTarget target) {
    Set<OCTestFrameworkType> used =
      OCUnitTestFramework.getInstance().getUsedFrameworks(target.getFile().getProject(), AppCodeBuildTarget.adapt(target));
    return used == null ? Collections.emptySet() : used;
  }

  /** The suite or test the element declares, null when it declares none. */
  @Nullable
  public static OCUnitTestObject findTestObject(@NotNull PsiElement element) {
    return OCUnitTestFramework.getInstance().findTestObject(element);
  }

  /** Whether the symbol is a test class: one that extends XCTestCase. */
  public static boolean isTestClassOrStruct(@Nullable OCSymbol symbol, @NotNull Project project) {
    return OCTestCommonUtil.isTestClass(symbol, project);
  }
}
