/*
 * Provides the shared base for XCTest-style test frameworks over OCUnit test objects: it builds a
 * file-level test object from a file's scope element and registers that object's serializers. It
 * also keeps per-project statistics of which test framework types each build target uses.
 * updateUsedFrameworksStats writes these statistics into a map stored in the project's user data,
 * and getUsedFrameworks reads them back. The statistics exist only after the update has run for
 * some file of that target. Subclasses supply the targets that a file belongs to.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.testing.CidrTestInfoSerializer;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsFramework;
import com.jetbrains.swift.psi.SwiftFile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XCTestFrameworkBase extends CidrTestWithScopeElementsFramework<OCUnitTestObject> {
  @NonNls public static final String ALL = "All";
  @NonNls public static final String SELF = "Self";
  @NonNls public static final String NONE = "None";
  @NonNls public static final String XCTEST_TEST_CASE_CLASS = "XCTestCase";

  /**
   * Created per instance, so each framework instance keeps its own map in a project's user data.
   * The key object also serves as the lock for creating that map lazily.
   */
  private final Key<Map<CidrBuildTarget<? extends CidrBuildConfiguration>, Set<OCTestFrameworkType>>> USED_FRAMEWORKS_KEY =
    Key.create("OC_USED_TEST_FRAMEWORKS_KEY");

  protected XCTestFrameworkBase(@NonNls @NotNull String testFrameworkId, @NotNull Class<? extends PsiElement> ... testHolderClass) {
    super(testFrameworkId, testHolderClass);
  }

  /**
   * Takes the targets from the first test object only, and gives every one of those targets the
   * set of types of all the objects. For example, objects typed XCTEST and X with targets A and B
   * leave A and B each mapped to {XCTEST, X}, replacing any earlier entry.
   */
  protected void updateUsedFrameworksStats(@NotNull PsiFile file, Map<String, OCUnitTestObject> objects) {
    // Returning on empty input also keeps the iterator().next() call below from throwing
    // NoSuchElementException.
    if (objects.isEmpty()) return;
    Map<CidrBuildTarget<? extends CidrBuildConfiguration>, Set<OCTestFrameworkType>> set;
    // Locked so that two threads cannot each create and store a map, which would drop the entries
    // put into the losing map. Puts happen outside the lock, hence ConcurrentHashMap.
    synchronized (USED_FRAMEWORKS_KEY) {
      set = USED_FRAMEWORKS_KEY.get(file.getProject());
      if (set == null) {
        set = new ConcurrentHashMap<>();
        USED_FRAMEWORKS_KEY.set(file.getProject(), set);
      }
    }
    final Set<CidrBuildTarget<? extends CidrBuildConfiguration>> targets = objects.values().iterator().next().getTargets();

    for (CidrBuildTarget<? extends CidrBuildConfiguration> target : targets) {
      // The contents are the same for every target, but each target receives its own HashSet
      // instance.
      Set<OCTestFrameworkType> frameworks = new HashSet<>();
      for (OCUnitTestObject testObject : objects.values()) {
        frameworks.add(testObject.getType());
      }
      set.put(target, frameworks);
    }
  }

  /**
   * Returns null when nothing was recorded for this project or for this target.
   */
  @Nullable
  public Set<OCTestFrameworkType> getUsedFrameworks(@NotNull Project project, @NotNull CidrBuildTarget<? extends CidrBuildConfiguration> target) {
    final Map<CidrBuildTarget<? extends CidrBuildConfiguration>, Set<OCTestFrameworkType>> targetSetMap = USED_FRAMEWORKS_KEY.get(project);
    return targetSetMap == null ? null : targetSetMap.get(target);
  }

  @NotNull
  @Override
  public String getPatternSeparatorInCommandLine() {
    // Multiple test patterns are joined with commas on the command line.
    return ",";
  }

  @Override
  protected boolean shouldAddToFileScope(@NotNull CidrTestScopeElement testScopeElement) {
    // Only scope elements that are not tests themselves go into a file's scope.
    return !testScopeElement.isTest();
  }

  @NotNull
  @Override
  public String getProtocolPrefix() {
    return "ocunit";
  }

  @NotNull
  public abstract Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> getTargetsForFile(@NotNull PsiFile file);

  @Override
  @Nullable
  protected OCUnitTestObject createFileTestObjectIfPossible(@NotNull PsiFile file) {
    final CidrTestScopeElement scope = super.createFileTestObjectIfPossible(file);
    if (scope == null) return null;
    // A pattern-like scope with an empty pattern would match nothing, so no file object is made.
    if (scope.isPatternLike() && scope.getPattern().isEmpty()) return null;
    final OCUnitTestObjectBuilder builder =
      new OCUnitTestObjectBuilder(OCTestFrameworkTypes.XCTEST, getTargetsForFile(file), file instanceof SwiftFile, scope);
    return builder.build();
  }

  @Override
  public void registerSerializers(@NotNull CidrTestInfoSerializer serializer) {
    super.registerSerializers(serializer);

    final OCUnitTestObjectSerializer testSerializer = getTestSerializer();
    // Without a serializer service, only the superclass serializers are registered.
    if (testSerializer != null) testSerializer.registerSerializers(serializer);
  }

  @Nullable
  @Override
  protected OCUnitTestObjectSerializer getTestSerializer() {
    return ApplicationManager.getApplication().getService(OCUnitTestObjectSerializer.class);
  }
}
