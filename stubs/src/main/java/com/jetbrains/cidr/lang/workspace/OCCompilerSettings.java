// Stand-in for the C/C++ language engine's OCCompilerSettings: the compiler, switches, search paths and features of one language
// or source file of a configuration.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Declares the read-only view of one set of compiler settings (compiler kind, executable and
 * working dir, switches, search paths, implicit and mapped includes, defines, features, caching
 * key). The nested ModifiableModel has a setter for each of these, an addCompilerFeatures that
 * adds features without replacing the whole map, and a clear.
 */
public interface OCCompilerSettings {
  @NotNull HeadersSearchRoots getHeadersSearchRoots();

  @NotNull List<ModuleSearchPath> getModuleSearchPaths();

  /** The editable compiler settings of one language or one source file of a configuration. */
  interface ModifiableModel {
    void setCompiler(@org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind kind,
                     @org.jetbrains.annotations.Nullable java.io.File executable,
                     @org.jetbrains.annotations.Nullable java.io.File workingDir);

    void setCompilerSwitches(@org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches switches);

    void setHeadersSearchPaths(@Nullable List<HeadersSearchPath> paths);

    void setEmbedSearchPaths(@Nullable List<EmbedSearchPath> paths);

    void setModuleSearchPaths(@Nullable List<ModuleSearchPath> paths);

    void setImplicitIncludes(@Nullable List<VirtualFile> includes);

    void setImplicitIncludeUrls(@Nullable List<String> includes);

    void setMappedIncludes(@Nullable Map<String, VirtualFile> mappedIncludes);

    void setMappedIncludeUrls(@Nullable Map<String, String> mappedIncludes);

    void setPreprocessorDefines(@Nullable List<String> defines);

    void setCompilerFeatures(@Nullable Map<OCCompilerFeatures.Type<?>, Object> features);

    void addCompilerFeatures(@NotNull Map<OCCompilerFeatures.Type<?>, Object> features);

    void clear();
  }

  @Nullable OCCompilerKind getCompilerKind();

  @Nullable File getCompilerExecutable();

  @Nullable File getCompilerWorkingDir();

  @Nullable CidrCompilerSwitches getCompilerSwitches();

  @NotNull List<HeadersSearchPath> getHeadersSearchPaths();

  @NotNull List<EmbedSearchPath> getEmbedSearchPaths();

  @NotNull List<VirtualFile> getImplicitIncludes();

  @NotNull List<String> getImplicitIncludeUrls();

  @Nullable VirtualFile getMappedInclude(@NotNull String include);

  @Nullable String getMappedIncludeUrl(@NotNull String include);

  @NotNull List<String> getPreprocessorDefines();

  @NotNull Map<OCCompilerFeatures.Type<?>, ?> getCompilerFeatures();

  @Nullable CompilerSettingsKey getCachingKey();

  @Nullable Object getIndexingCluster();
}
