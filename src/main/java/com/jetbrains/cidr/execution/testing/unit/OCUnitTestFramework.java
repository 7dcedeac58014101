/*
 * Finds XCTest and Kiwi tests in Objective-C files: classes are suites and methods are tests. The
 * framework a file uses is detected from which assertion or marker macro it imports. Each file's
 * targets come from the Xcode project model. The file version reported to the base class is the
 * file's modification stamp.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkVersion;
import com.jetbrains.cidr.execution.testing.OCTestUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.execution.testing.xctest.XCTestFrameworkBase;
import com.jetbrains.cidr.lang.OCTestFramework;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCMethod;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The XCTest/Kiwi test framework of Objective-C files: test classes and methods of the files that
 * import XCTest, with the Xcode targets the files belong to.
 */
public class OCUnitTestFramework extends XCTestFrameworkBase {
  public OCUnitTestFramework() {
    super("XCTest", OCClassDeclaration.class, OCMethod.class);
  }

  @NotNull
  public static OCUnitTestFramework getInstance() {
    // This is the one registered instance, looked up by class among the test frameworks.
    return OCTestFramework.getInstance(OCUnitTestFramework.class);
  }

  @Override
  @NotNull
  public Set<AppCodeBuildTarget<?>> getTargetsForFile(@NotNull PsiFile file) {
    return OCTestUtil.getTargetsForFile(file);
  }

  @Override
  protected long getFileVersion(@NotNull PsiFile file) {
    return file.getModificationStamp();
  }

  @Override
  @NotNull
  protected Map<String, OCUnitTestObject> createTestObjectsDirectly(@NotNull PsiFile file) {
    // Kiwi is told apart by its own marker macro, imported like XCTest's.
    Map<String, OCUnitTestObject> objects = OCTestUtil.collectTestObjects(file, macro -> getFrameworkVersionUsingImportedMacro(file, macro));
    // Records the frameworks seen in this file's test objects before they are returned.
    updateUsedFrameworksStats(file, objects);
    return objects;
  }

  @Override
  @NotNull
  protected CidrTestFrameworkVersion createFrameworkVersionDirectly(@NotNull PsiFile file) {
    // A file counts as using XCTest when it imports the XCTAssert macro.
    return getFrameworkVersionUsingImportedMacro(file, "XCTAssert");
  }

  @Override
  @Nullable
  protected OCUnitTestObject extractTest(@NotNull PsiElement element) {
    return getTestObjectFromTestHolder(element, Collections.emptySet());
  }
}
