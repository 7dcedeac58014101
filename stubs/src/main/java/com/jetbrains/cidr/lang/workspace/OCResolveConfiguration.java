// Stand-in for the C/C++ language engine's OCResolveConfiguration: one set of compiler settings files are resolved with.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

public interface OCResolveConfiguration extends UserDataHolder, com.intellij.openapi.util.UserDataHolderEx, Comparable<OCResolveConfiguration> {
  @NotNull Project getProject();

  @NotNull String getDisplayName();

  /** The URLs of the source files resolved with this configuration. */
  @NotNull java.util.Collection<String> getSourceUrls();
  /** The compiler settings of each language and source file the configuration customizes. */
  @NotNull Stream<OCCompilerSettings> getAllCompilerSettings();

  com.jetbrains.cidr.lang.toolchains.CidrFileSeparators DEFAULT_FILE_SEPARATORS = com.jetbrains.cidr.lang.toolchains.CidrFileSeparators.UNIX;

  /** The editable form of a configuration inside an open workspace model. */
  interface ModifiableModel {
    default @NotNull String getId() {
      return getUniqueId();
    }

    @NotNull OCCompilerSettings.ModifiableModel getLanguageCompilerSettings(@NotNull com.jetbrains.cidr.lang.OCLanguageKind languageKind);

    @NotNull OCCompilerSettings.ModifiableModel addSource(@NotNull String sourceUrl, @NotNull com.jetbrains.cidr.lang.OCLanguageKind languageKind);

    @NotNull OCCompilerSettings.ModifiableModel addSource(@NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull com.jetbrains.cidr.lang.OCLanguageKind languageKind);

    void removeSource(@NotNull com.intellij.openapi.vfs.VirtualFile file);

    @NotNull String getUniqueId();

    void setFileSeparators(@NotNull CidrFileSeparators separators);

    @NotNull OCCompilerSettings.ModifiableModel getDefaultCompilerSettings();

    void removeSource(@NotNull String url);

    @Nullable OCCompilerSettings.ModifiableModel getSourceCompilerSettings(@NotNull VirtualFile file);

    @Nullable OCCompilerSettings.ModifiableModel getSourceCompilerSettings(@NotNull String url);
  }

  @NotNull String getUniqueId();

  @NotNull String getName();

  @Nullable OCVariant getVariant();

  @NotNull Collection<VirtualFile> getSources();

  boolean hasSourceFile(@NotNull VirtualFile sourceFile);

  @NotNull CidrFileSeparators getFileSeparators();

  @Nullable OCLanguageKind getDeclaredLanguageKind(@NotNull VirtualFile sourceFile);

  @Nullable OCLanguageKind getDeclaredLanguageKind(@NotNull String sourceFileUrl);

  @NotNull Set<OCLanguageKind> getEnabledLanguageKinds();

  @NotNull OCCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind, @Nullable VirtualFile sourceFile);

  /** The compiler settings of the language, for no file in particular. */
  default @NotNull OCCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind) {
    return getCompilerSettings(languageKind, (VirtualFile)null);
  }

  @NotNull OCCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind, @Nullable String sourceFileUrl);

  /** A header search root of a language's settings. */
  interface HeaderSearchRootEntry {
    @NotNull com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot getHeadersSearchRoot();
  }

  /** The header search roots of the language's compiler settings, in order. */
  default @NotNull java.util.List<HeaderSearchRootEntry> getHeaderSearchRoots(@NotNull OCLanguageKind languageKind) {
    return getCompilerSettings(languageKind).getHeadersSearchRoots().getAllRoots().stream()
      .map(root -> (HeaderSearchRootEntry)() -> root).toList();
  }
}
