// Stand-in for the C/C++ language engine's OCImportGraph (the project's include graph): the preprocessor engine that
// records inclusions is not here, so a header's roots are found from the project's own #include lines, resolved as the
// compiler does (a quoted name in the including file's folder first, then the configuration's header search paths);
// it also keeps the includer edges it is given.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Service(Service.Level.PROJECT)
public final class OCImportGraph {
  private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*(?:include|import)\\s*([<\"])([^>\"]+)[>\"]", Pattern.MULTILINE);

  private final Project myProject;

  public OCImportGraph(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull OCImportGraph getInstance(@NotNull Project project) {
    return project.getService(OCImportGraph.class);
  }

  /** The source files that include the header, directly or not, in one of their configurations. */
  public @NotNull Collection<VirtualFile> getAllHeaderRoots(@NotNull VirtualFile header) {
    Set<VirtualFile> roots = new LinkedHashSet<>();
    for (OCResolveConfiguration configuration : OCWorkspace.getInstance(myProject).getConfigurations()) {
      for (VirtualFile source : configuration.getSources()) {
        if (!roots.contains(source) && includes(configuration, source, header)) roots.add(source);
      }
    }
    return roots;
  }

  /** The root files that include [file], directly or not; none are looked for here (getAllHeaderRoots finds a header's). */
  public @NotNull Collection<VirtualFile> findAllRootsThatInclude(@NotNull VirtualFile file, boolean includeNonSources) {
    return Collections.emptyList();
  }

  /** Adds to [result] the configurations of [root] in which it includes [header], directly or not. */
  public void fillHeaderConfigurationsForRoot(@NotNull VirtualFile header, @NotNull VirtualFile root,
                                              @NotNull java.util.Set<com.jetbrains.cidr.lang.workspace.OCResolveConfiguration> result,
                                              @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
    for (OCResolveConfiguration configuration : OCWorkspace.getInstance(myProject).getConfigurationsForFile(root)) {
      if (includes(configuration, root, header)) result.add(configuration);
    }
  }

  /** Whether [root], compiled in [configuration], includes [header]: through the #include lines of the project's files it reaches. */
  private boolean includes(@NotNull OCResolveConfiguration configuration, @NotNull VirtualFile root, @NotNull VirtualFile header) {
    OCLanguageKind kind = configuration.getDeclaredLanguageKind(root);
    if (kind == null) return false;
    List<HeadersSearchPath> searchPaths = configuration.getCompilerSettings(kind, root).getHeadersSearchPaths();
    Set<VirtualFile> seen = new HashSet<>();
    Deque<VirtualFile> files = new ArrayDeque<>(List.of(root));
    while (!files.isEmpty()) {
      VirtualFile file = files.poll();
      if (file.equals(header)) return true;
      if (!seen.add(file) || file != root && !ProjectFileIndex.getInstance(myProject).isInContent(file)) continue;
      String text;
      try {
        text = VfsUtilCore.loadText(file);
      }
      catch (IOException e) {
        continue;
      }
      Matcher include = INCLUDE.matcher(text);
      while (include.find()) {
        VirtualFile included = include.group(1).equals("\"") ? file.getParent().findFileByRelativePath(include.group(2)) : null;
        for (int i = 0; included == null && i < searchPaths.size(); i++) {
          included = LocalFileSystem.getInstance().findFileByPath(searchPaths.get(i).getPath() + "/" + include.group(2));
        }
        if (included != null && !included.isDirectory()) files.add(included);
      }
    }
    return false;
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
