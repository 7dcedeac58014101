// Stand-in for the host platform's StartBuildEventImpl: the event that opens a build run of a descriptor.
package com.intellij.build.events.impl;

import com.intellij.build.BuildDescriptor;
import org.jetbrains.annotations.NotNull;

public class StartBuildEventImpl extends AbstractBuildEvent {
  private final BuildDescriptor myDescriptor;

  public StartBuildEventImpl(@NotNull BuildDescriptor descriptor, @NotNull String message) {
    super(descriptor.getId(), null, descriptor.getStartTime(), message);
    myDescriptor = descriptor;
  }

  public @NotNull BuildDescriptor getBuildDescriptor() {
    return myDescriptor;
  }
}
