// Stand-in for the host platform's StartBuildEventImpl: the event that opens a build run of a descriptor.
package com.intellij.build.events.impl;

import java.util.List;
import java.util.ArrayList;
import com.intellij.execution.filters.Filter;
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

  private final List<Filter> myExecutionFilters = new ArrayList<>();

  /**
   * Stored only, never exposed; the platform's event hands them to the build console.
   */
  public @NotNull StartBuildEventImpl withExecutionFilter(@NotNull Filter filter) {
    myExecutionFilters.add(filter);
    return this;
  }
}
