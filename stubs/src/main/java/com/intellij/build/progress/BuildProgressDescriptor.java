// Stand-in for the host platform's BuildProgressDescriptor: the title and descriptor a build progress starts with.
package com.intellij.build.progress;

import com.intellij.build.BuildDescriptor;
import org.jetbrains.annotations.NotNull;

public interface BuildProgressDescriptor {
  @NotNull String getTitle();

  @NotNull BuildDescriptor getBuildDescriptor();
}
