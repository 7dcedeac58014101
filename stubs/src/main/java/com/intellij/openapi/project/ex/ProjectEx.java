// Stand-in for the host platform's ProjectEx: a project whose name can be changed.
package com.intellij.openapi.project.ex;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface ProjectEx extends Project {
  void setProjectName(@NotNull String name);
}
