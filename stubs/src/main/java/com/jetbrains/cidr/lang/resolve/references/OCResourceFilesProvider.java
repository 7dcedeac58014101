// Stand-in for the C/C++ language engine's OCResourceFilesProvider: the build system's answer to which resource files
// (images, nibs, sounds) a source file can load by name; the engine's resource references ask every registered one.
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.SortedMap;

public abstract class OCResourceFilesProvider {
  public static final ExtensionPointName<OCResourceFilesProvider> EP_NAME = new ExtensionPointName<>("cidr.lang.resourceFilesProvider");

  /** The resource files the file can load, by their path in the bundle. */
  public abstract @NotNull SortedMap<String, VirtualFile> getAccessibleResourceFiles(@NotNull Project project, @NotNull VirtualFile file);

  protected abstract boolean isAccessibleInner(@NotNull Project project, @NotNull VirtualFile from, @Nullable VirtualFile who);

  protected abstract @Nullable String getLocalizationNameInner(@NotNull Project project, @NotNull VirtualFile virtualFile);
}
