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

  private String myLocationHash;
  private OCSymbolTablesBuildingActivity.Mode myMode;
  private java.util.List<com.intellij.openapi.vfs.VirtualFile> mySourceFiles;
  private java.util.Collection<com.intellij.openapi.vfs.VirtualFile> myAllFiles;
  private Double myLoadedFraction;
  private Double mySavingFraction;

  /** The project location hash the tables were built for. */
  public void setLocationHash(@NotNull String locationHash) {
    myLocationHash = locationHash;
  }

  public @Nullable OCSymbolTablesBuildingActivity.Mode getMode() {
    return myMode;
  }

  public @Nullable java.util.List<com.intellij.openapi.vfs.VirtualFile> getSourceFiles() {
    return mySourceFiles;
  }

  public @Nullable java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getAllFiles() {
    return myAllFiles;
  }

  /** Where on the progress the loading of saved tables ended. */
  public @Nullable Double getLoadedFraction() {
    return myLoadedFraction;
  }

  /** Where on the progress the saving of the built tables begins. */
  public @Nullable Double getSavingFraction() {
    return mySavingFraction;
  }
}
