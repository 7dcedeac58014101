// Stand-in for the C/C++ language engine's OCResolveConfiguration: one set of compiler settings files are resolved with.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface OCResolveConfiguration {
  @NotNull Project getProject();

  @NotNull String getDisplayName();

  /** The URLs of the source files resolved with this configuration. */
  @NotNull java.util.Collection<String> getSourceUrls();
  /** The compiler settings of each language the configuration has files of. */
  @NotNull java.util.Collection<OCCompilerSettings> getAllCompilerSettings();

  com.jetbrains.cidr.lang.toolchains.CidrFileSeparators DEFAULT_FILE_SEPARATORS = com.jetbrains.cidr.lang.toolchains.CidrFileSeparators.UNIX;

  /** The editable form of a configuration inside an open workspace model. */
  interface ModifiableModel {
    @NotNull String getId();

    @NotNull OCCompilerSettings.ModifiableModel getLanguageCompilerSettings(@NotNull com.jetbrains.cidr.lang.OCLanguageKind languageKind);

    @NotNull OCCompilerSettings.ModifiableModel addSource(@NotNull String sourceUrl, @NotNull com.jetbrains.cidr.lang.OCLanguageKind languageKind);

    @NotNull OCCompilerSettings.ModifiableModel addSource(@NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull com.jetbrains.cidr.lang.OCLanguageKind languageKind);

    void removeSource(@NotNull com.intellij.openapi.vfs.VirtualFile file);
  }

  /** The compiler settings a file of the given language is compiled with; none are computed here. */
  default @org.jetbrains.annotations.Nullable OCCompilerSettings getCompilerSettings(@NotNull com.jetbrains.cidr.lang.OCLanguageKind kind, @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile sourceFile) {
    return null;
  }
}
