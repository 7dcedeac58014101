package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * The file a header is resolved from (its root), the resolve configuration in force there and the
 * language kind the root is compiled as.
 */
public final class OCResolveRootAndConfiguration {
  private final @Nullable VirtualFile myRootFile;
  private final @Nullable OCResolveConfiguration myConfiguration;
  private final @Nullable OCLanguageKind myKind;

  public OCResolveRootAndConfiguration(@Nullable OCResolveConfiguration configuration,
                                       @Nullable OCLanguageKind kind,
                                       @Nullable VirtualFile rootFile) {
    myRootFile = rootFile;
    myConfiguration = configuration;
    myKind = kind;
  }

  public @Nullable VirtualFile getRootFile() {
    return myRootFile;
  }

  public @Nullable OCResolveConfiguration getConfiguration() {
    return myConfiguration;
  }

  public @Nullable OCLanguageKind getKind() {
    return myKind;
  }
}
