/*
 * Bundles everything needed to run a compilation of one root file into one immutable value object:
 * the project and resolve configuration, the compiler's details, and the header search paths and
 * language kind. The constructor only stores each argument, and each getter returns the stored
 * reference unchanged. No validation or defaulting happens here, so callers must pass the non-null
 * values the annotations require.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Every field is final, so an instance cannot be re-pointed after construction, but the objects it
 * refers to are shared with whoever created it.
 */
public class ClangCompilationInfo {
  @NotNull private final Project myProject;
  @NotNull private final OCResolveConfiguration myConfiguration;
  @NotNull private final OCCompilerSettings myCompilerSettings;
  @NotNull private final OCCompilerKind myCompilerKind;
  @NotNull private final File myCompilerExecutable;
  @NotNull private final File myCompilerWorkingDir;
  @NotNull private final VirtualFile myRootVirtualFile;
  @NotNull private final List<HeadersSearchPath> myHeaderPaths;
  @NotNull private final OCLanguageKind myLanguageKind;

  public ClangCompilationInfo(@NotNull final Project project,
                              @NotNull final OCResolveConfiguration configuration,
                              @NotNull final OCCompilerSettings compilerSettings,
                              @NotNull final OCCompilerKind compilerKind,
                              @NotNull final File compilerExecutable,
                              @NotNull final File compilerWorkingDir,
                              @NotNull final VirtualFile rootVirtualFile,
                              @NotNull final List<HeadersSearchPath> headerPaths,
                              @NotNull final OCLanguageKind languageKind) {
    myProject = project;
    myConfiguration = configuration;
    myCompilerSettings = compilerSettings;
    myCompilerKind = compilerKind;
    myCompilerExecutable = compilerExecutable;
    myCompilerWorkingDir = compilerWorkingDir;
    myRootVirtualFile = rootVirtualFile;
    // The list is kept by reference, not copied, so later changes the caller makes to it show up
    // through getHeaderPaths.
    myHeaderPaths = headerPaths;
    myLanguageKind = languageKind;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public OCResolveConfiguration getConfiguration() {
    return myConfiguration;
  }

  @NotNull
  public OCCompilerSettings getCompilerSettings() {
    return myCompilerSettings;
  }

  @NotNull
  public OCCompilerKind getCompilerKind() {
    return myCompilerKind;
  }

  @NotNull
  public File getCompilerExecutable() {
    return myCompilerExecutable;
  }

  @NotNull
  public File getCompilerWorkingDir() {
    return myCompilerWorkingDir;
  }

  @NotNull
  public VirtualFile getRootVirtualFile() {
    return myRootVirtualFile;
  }

  @NotNull
  public List<HeadersSearchPath> getHeaderPaths() {
    // Returns the same list instance that was given to the constructor, so modifying it alters
    // what every holder of this object sees.
    return myHeaderPaths;
  }

  @NotNull
  public OCLanguageKind getLanguageKind() {
    return myLanguageKind;
  }
}
