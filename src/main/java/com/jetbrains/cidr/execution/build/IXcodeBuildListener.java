/*
 * Lets an Xcode build update progress text and details and read the build configuration and target
 * architectures it is building for.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.execution.BuildConfiguration;

import java.util.List;

interface IXcodeBuildListener {
  void setText(@NlsContexts.ProgressText String text);

  void setText2(@NlsContexts.ProgressDetails String text);

  BuildConfiguration getBuildConfiguration();

  List<ArchitectureValue> getArchitectures();
}
