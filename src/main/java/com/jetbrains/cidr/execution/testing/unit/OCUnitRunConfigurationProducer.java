/*
 * Produces OCUnit/XCTest run configurations from editor locations, bound to the framework instance
 * registered for OCUnitTestFramework. Files tied to a Swift Package Manager target are refused.
 * Test objects come either straight from an ocunit test location or from a PSI lookup.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.Location;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.OCAbstractRunConfigurationProducer;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.lang.OCTestFramework;
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget;
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerTargetRunConfigurationBinder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCUnitRunConfigurationProducer extends OCAbstractRunConfigurationProducer {
  public OCUnitRunConfigurationProducer() {
    super(OCTestFramework.getInstance(OCUnitTestFramework.class));
  }

  protected boolean containingFileCanUseFramework(@NotNull PsiElement context) {
    PsiFile containingFile = context.getContainingFile();
    SwiftPackageManagerBuildTarget customBuildTarget =
      SwiftPackageManagerTargetRunConfigurationBinder.INSTANCE.getTargetFromFile(containingFile);
    // A Swift Package Manager target on the file rules out this producer even when XCTest would
    // otherwise be available.
    if (customBuildTarget != null) return false;

    return XCTestFramework.isAvailable(containingFile);
  }

  @Override
  @Nullable
  protected OCUnitTestObject findTestObject(@NotNull Location location) {
    // Returns null before any lookup when the containing file cannot use the framework.
    if (!containingFileCanUseFramework(location.getPsiElement())) return null;
    if (location instanceof CidrTestLocation && "ocunit".equals(((CidrTestLocation)location).getProtocolPrefix())) {
      //direct path to test object, no PSI lookup needed
      final CidrTestLocation<OCUnitTestObject> testLocation = (CidrTestLocation)location;
      final OCUnitTestObject testObject = testLocation.getTestScopeElement();
      // The shortcut is taken for suites, or for single tests whose type can run individual tests.
      // A single test whose type cannot do so falls through to the PSI lookup below.
      if (testObject.getType().isRunningIndividualTestsSupported() || !testObject.isTest()) return testObject;
    }

    return XCTestFramework.findTestObject(location.getPsiElement());
  }
}
