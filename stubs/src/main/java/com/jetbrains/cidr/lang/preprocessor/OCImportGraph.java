// Stand-in for the C/C++ language engine's OCImportGraph (the project's include graph): the preprocessor engine that
// records inclusions is not here, so no header has known roots; it keeps only the includer edges it is given.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OCImportGraph {
  private static final OCImportGraph INSTANCE = new OCImportGraph();

  public static @NotNull OCImportGraph getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** The source files that include the header, directly or not. */
  public @NotNull Collection<VirtualFile> getAllHeaderRoots(@NotNull VirtualFile header) {
    return Collections.emptyList();
  }

  /** The root files that include [file], directly or not; no header has known roots here. */
  public @NotNull Collection<VirtualFile> findAllRootsThatInclude(@NotNull VirtualFile file, boolean includeNonSources) {
    return Collections.emptyList();
  }

  /** Adds to [result] the configurations in which [root] includes [header]; the engine that knows them is not here. */
  public void fillHeaderConfigurationsForRoot(@NotNull VirtualFile header, @NotNull VirtualFile root,
                                              @NotNull java.util.Set<com.jetbrains.cidr.lang.workspace.OCResolveConfiguration> result,
                                              @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
  }

  private final Map<VirtualFile, List<VirtualFile>> myIncluders = new ConcurrentHashMap<>();

  /** The files that include [file] directly. */
  public @NotNull Collection<VirtualFile> findImmediateIncludingFiles(@NotNull VirtualFile file, boolean includeNonSources) {
    List<VirtualFile> includers = myIncluders.get(file);
    return includers == null ? Collections.emptyList() : List.copyOf(includers);
  }

  /** Records that [includer] includes [header]; each recording is undone by one removal. */
  public void addHeaderIncluder(@NotNull VirtualFile header, @NotNull VirtualFile includer) {
    myIncluders.computeIfAbsent(header, k -> new CopyOnWriteArrayList<>()).add(includer);
  }

  public void removeHeaderIncluder(@NotNull VirtualFile header, @NotNull VirtualFile includer) {
    List<VirtualFile> includers = myIncluders.get(header);
    if (includers != null) includers.remove(includer);
  }

  /** Forgets the header roots computed for the configuration; none are computed here. */
  public static void invalidateRootHeadersCache(@NotNull com.jetbrains.cidr.lang.workspace.OCResolveConfiguration configuration) {
  }
}
