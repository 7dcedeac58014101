/*
 * Decides whether a file can be opened as a project by asking a helper for a supported sub-file.
 * The two-argument and helper-only constructors each fill exactly one of the two helper fields and
 * leave the other null.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.projectImport.ProjectOpenProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a project from a build file its helper supports, or from a directory holding one.
 */
public abstract class CidrProjectOpenProcessor extends ProjectOpenProcessor {
  private final @Nullable String myName;
  private final ProjectOpenFileHelper<?> myHelper;
  private final @Nullable ProjectOpenHelper<?> myOpenHelper;

  protected CidrProjectOpenProcessor(@NotNull ProjectOpenFileHelper<?> helper) {
    this(null, helper);
  }

  protected CidrProjectOpenProcessor(@Nullable String name, @NotNull ProjectOpenFileHelper<?> helper) {
    myName = name;
    myHelper = helper;
    myOpenHelper = null;
  }

  protected CidrProjectOpenProcessor(@NotNull ProjectOpenHelper<?> helper) {
    myName = null;
    myHelper = null;
    myOpenHelper = helper;
  }

  @Override
  public @NotNull String getName() {
    // Without an explicit name, the simple name of the concrete subclass serves as the processor
    // name.
    return myName == null ? getClass().getSimpleName() : myName;
  }

  @Override
  public boolean canOpenProject(@NotNull VirtualFile file) {
    // Picks whichever helper the constructor filled. The file is openable when that helper finds a
    // supported sub-file in it.
    return myHelper != null ? myHelper.findSupportedSubFile(file) != null : myOpenHelper.findSupportedSubFile(file) != null;
  }
}
