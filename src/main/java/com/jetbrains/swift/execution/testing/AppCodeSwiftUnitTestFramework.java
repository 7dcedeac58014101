/*
 * Finds the build targets that own a test file: a Swift Package Manager target when the binder
 * maps the file to one, otherwise whatever OCTestUtil reports; getInstance returns the instance
 * registered for this class.
 */
package com.jetbrains.swift.execution.testing;

import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.testing.OCTestUtil;
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget;
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerTargetRunConfigurationBinder;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AppCodeSwiftUnitTestFramework extends SwiftUnitTestFrameworkBase {
  public static AppCodeSwiftUnitTestFramework getInstance() {
    return getInstance(AppCodeSwiftUnitTestFramework.class);
  }

  @NotNull
  @Override
  public Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> getTargetsForFile(@NotNull PsiFile file) {
    SwiftPackageManagerBuildTarget swiftPackageBuildTarget = SwiftPackageManagerTargetRunConfigurationBinder.INSTANCE.getTargetFromFile(file);
    // A package target wins outright, so the file gets a one-element set and the general lookup is
    // not consulted.
    if (swiftPackageBuildTarget != null) {
      return ContainerUtil.set(swiftPackageBuildTarget);
    }

    return OCTestUtil.getTargetsForFile(file);
  }
}
