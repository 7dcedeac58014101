// Stand-in for the host platform's ModuleRootEvent: a change of the module roots of a project.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public abstract class ModuleRootEvent extends EventObject {
  protected ModuleRootEvent(@NotNull Project project) {
    super(project);
  }
}
