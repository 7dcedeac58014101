// Stand-in for the C/C++ symbol-table building engine's OCInitialBuildingInfo: what the steps of one initial symbol building hand on to each other.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public class OCInitialBuildingInfo {
  private final Project myProject;
  private Set<HeadersSearchRoot> myDeserializedHeadersSearchRoots;

  public OCInitialBuildingInfo(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable Set<HeadersSearchRoot> getDeserializedHeadersSearchRoots() {
    return myDeserializedHeadersSearchRoots;
  }

  public void setDeserializedHeadersSearchRoots(@Nullable Set<HeadersSearchRoot> roots) {
    myDeserializedHeadersSearchRoots = roots;
  }
}
