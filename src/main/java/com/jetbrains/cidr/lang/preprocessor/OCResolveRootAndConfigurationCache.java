/*
 * Caches, per file, the resolve root, configuration and language kind used to resolve that file.
 * On a cache miss the value is computed in up to three steps: the provider's inference first,
 * then, for files that need a root, a search of the header's roots in the import graph, and
 * finally the file's own preselected configuration with the file itself as root. Each freshly
 * computed value is stored and published on the project message bus. The invalidate methods drop
 * cached entries and also clear the header context cache, so header lookups are redone on the next
 * request.
 */
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator;
import com.jetbrains.cidr.lang.workspace.OCPCHCache;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class OCResolveRootAndConfigurationCache {
  @NotNull
  private final Project myProject;
  /**
   * Keyed by the file being resolved; concurrent so lookups and invalidations from different
   * threads can share it without extra locking.
   */
  private final Map<VirtualFile, OCResolveRootAndConfiguration> myCache = new ConcurrentHashMap<>();

  public OCResolveRootAndConfigurationCache(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static OCResolveRootAndConfigurationCache getInstance(@NotNull Project project) {
    return project.getService(OCResolveRootAndConfigurationCache.class);
  }

  /**
   * Returns the cached value when present; otherwise computes it, stores it and notifies
   * listeners. The get and the put are separate steps, so two concurrent misses for one file may
   * both compute and publish, and the later put stays in the map.
   */
  @NotNull
  public OCResolveRootAndConfiguration getResolveRootAndActiveConfiguration(@NotNull final VirtualFile virtualFile) {
    OCResolveRootAndConfiguration cachedValue = myCache.get(virtualFile);
    if (cachedValue != null) {
      return cachedValue;
    }
    OCResolveRootAndConfiguration rootAndConfiguration = inferResolveRootAndActiveConfiguration(virtualFile);
    myCache.put(virtualFile, rootAndConfiguration);
    // Listeners are told only when a value is computed, never on a cache hit.
    myProject.getMessageBus().syncPublisher(OCInclusionContextListener.TOPIC)
             .resolveRootAndActiveConfigurationChanged(virtualFile, rootAndConfiguration);
    return rootAndConfiguration;
  }

  /**
   * Never returns null: the last step always builds a value, even if the preselected configuration
   * is null.
   */
  @NotNull
  private OCResolveRootAndConfiguration inferResolveRootAndActiveConfiguration(@NotNull final VirtualFile virtualFile) {
    OCResolveRootAndConfiguration rootAndConfiguration =
      OCResolveRootAndConfigurationProvider.inferResolveRootAndConfiguration(virtualFile, myProject);
    if (rootAndConfiguration != null) {
      return rootAndConfiguration;
    }
    // The header search runs only when the root utility says this file needs a root found; a null
    // result from it falls through to the default below.
    if (OCRootUtil.isNeedToFindRoot(virtualFile, myProject)) {
      OCResolveRootAndConfiguration fromHeader = inferResolveRootAndActiveConfigurationForHeader(virtualFile);
      if (fromHeader != null) {
        return fromHeader;
      }
    }

    OCResolveConfiguration configuration = OCResolveConfigurations.getPreselectedConfiguration(virtualFile, myProject);
    return createResolveRootAndConfiguration(configuration, virtualFile);
  }

  public void invalidateForAll() {
    invalidateForAllExcept(null);
  }

  /**
   * Keeps the cached entry of the given file while dropping the others, and passes the same file
   * to the header context invalidation.
   */
  public void invalidateForAllExcept(@Nullable VirtualFile file) {
    invalidateExcept(file);
    OCHeaderContextCache.invalidateHeaderContextsExcept(file, myProject);
  }

  /**
   * Only this file's entry is dropped, yet every header context is invalidated, because other
   * headers may have been resolved through it.
   */
  public void invalidateFor(@Nullable VirtualFile virtualFileInEditor) {
    if (virtualFileInEditor == null) return;

    myCache.remove(virtualFileInEditor);
    OCHeaderContextCache.invalidateHeaderContextsExcept(null, myProject);
  }

  private void invalidateExcept(@Nullable VirtualFile virtualFile) {
    MapUtil.removeExcept(myCache, virtualFile);
  }

  /**
   * Searches the header's roots in two passes and returns null when no root has a usable
   * configuration.
   */
  @Nullable
  private OCResolveRootAndConfiguration inferResolveRootAndActiveConfigurationForHeader(@NotNull VirtualFile virtualHeaderFile) {
    final String headerNameWithoutExtension = virtualHeaderFile.getNameWithoutExtension();

    final OCImportGraph importGraph = OCImportGraph.getInstance(myProject);
    final Collection<VirtualFile> allHeaderRoots = importGraph.getAllHeaderRoots(virtualHeaderFile);

    final List<VirtualFile> rootList = new ArrayList<>(allHeaderRoots);
    // After this sort, precompiled headers come first, then source files, then roots named like
    // the header. For example, with header foo.h and two source roots bar.cpp and FOO.cpp, FOO.cpp
    // sorts first.
    rootList.sort(new VirtualFileComparator(myProject, headerNameWithoutExtension));

    final List<Pair<VirtualFile, Integer>> rootsWithPreselect = new ArrayList<>();
    // First pass, which only ranks roots: a root is kept when a preselected configuration exists
    // among the build configurations of its targets, whether or not that configuration applies to
    // this header.
    for (VirtualFile e : rootList) {
      // check only root configurations
      final Collection<OCResolveConfiguration> allConfigurations =
        OCResolveConfigurations.getAllBuildConfigurationsOfTargetsOfFile(e, myProject);
      // Starts at 0, so a root reads as rank 0 if the lookup never sets the rank.
      Ref<Integer> preselectRank = new Ref<>(0);
      OCResolveConfiguration configuration =
        OCResolveConfigurations.findPreselectedConfiguration(myProject, allConfigurations, preselectRank);
      if (configuration != null) {
        rootsWithPreselect.add(Pair.create(e, preselectRank.get()));
      }
    }
    // List.sort is stable, so roots with equal rank keep the comparator order from above.
    rootsWithPreselect.sort((o1, o2) -> Comparing.compare(o1.second, o2.second));
    OCResolveRootAndConfiguration fallBack = null;

    // A root is marked as checked even when it declares no configurations for the header, so the
    // second pass skips it entirely.
    Set<VirtualFile> checkedRoots = new HashSet<>(rootsWithPreselect.size());
    for (Pair<VirtualFile, Integer> info : rootsWithPreselect) {
      VirtualFile rootFile = info.first;
      checkedRoots.add(rootFile);
      final Set<OCResolveConfiguration> declaredInRoot = new HashSet<>();
      importGraph.fillHeaderConfigurationsForRoot(virtualHeaderFile, rootFile, declaredInRoot, null);
      if (declaredInRoot.isEmpty()) {
        continue;
      }

      OCResolveConfiguration configuration = OCResolveConfigurations.findPreselectedConfiguration(myProject, declaredInRoot, null);
      if (configuration != null) {
        return createResolveRootAndConfiguration(configuration, rootFile);
      }
      // Only the first suitable root becomes the fallback. Later suitable roots are ignored,
      // although a later root can still win outright in this pass with a preselected
      // configuration.
      if (fallBack == null) {
        Pair<OCResolveConfiguration, Boolean> preselected =
          OCResolveConfigurations.findPreselectedOrSuitableConfiguration(myProject, declaredInRoot);
        if (preselected.first != null) {
          fallBack = createResolveRootAndConfiguration(preselected.first, rootFile);
        }
      }
    }

    // Second pass, in comparator order. An unchecked root that comes before the fallback's root
    // and has a suitable configuration wins over the fallback.
    for (VirtualFile rootFile : rootList) {
      if (checkedRoots.contains(rootFile)) {
        // The fallback is returned when its own root is reached, which keeps the comparator order
        // between it and the unchecked roots.
        if (fallBack != null && rootFile.equals(fallBack.getRootFile())) {
          return fallBack;
        }
        continue;
      }

      final Set<OCResolveConfiguration> declaredInRoot = new HashSet<>();
      importGraph.fillHeaderConfigurationsForRoot(virtualHeaderFile, rootFile, declaredInRoot, null);
      Pair<OCResolveConfiguration, Boolean> preselected =
        OCResolveConfigurations.findPreselectedOrSuitableConfiguration(myProject, declaredInRoot);
      if (preselected.first != null) {
        return createResolveRootAndConfiguration(preselected.first, rootFile);
      }
    }
    return null;
  }

  /**
   * The configuration may be null here; the language kind is still worked out from the root file.
   */
  @NotNull
  private OCResolveRootAndConfiguration createResolveRootAndConfiguration(@Nullable OCResolveConfiguration configuration,
                                                                          @NotNull final VirtualFile rootFile) {
    final OCLanguageKind languageKind =
      OCLanguageKindCalculator.calculateLanguageKind(configuration, rootFile, myProject, false);
    return new OCResolveRootAndConfiguration(configuration, languageKind, rootFile);
  }

  /**
   * Orders roots by descending preference; within each boolean key, Comparing.compare puts false
   * before true, so negating the result puts matches first.
   */
  private static class VirtualFileComparator implements Comparator<VirtualFile> {
    private final Project myProject;
    private final String myHeaderNameWithoutExtension;

    VirtualFileComparator(Project project, String headerNameWithoutExtension) {
      myProject = project;
      // Upper-cased once, with the default locale, so name matching ignores case.
      myHeaderNameWithoutExtension = headerNameWithoutExtension.toUpperCase(Locale.getDefault());
    }

    @Override
    public int compare(@NotNull VirtualFile root1, @NotNull VirtualFile root2) {
      int result = Comparing.compare(
        OCPCHCache.isPrecompiledHeader(root1, myProject),
        OCPCHCache.isPrecompiledHeader(root2, myProject)
      );
      if (result != 0) {
        return -result;
      }

      result = Comparing.compare(
        OCFileTypeHelpers.isSourceFile(root1.getName()),
        OCFileTypeHelpers.isSourceFile(root2.getName())
      );
      if (result != 0) {
        return -result;
      }

      final String root1NameWithoutExtension = root1.getNameWithoutExtension().toUpperCase(Locale.getDefault());
      final String root2NameWithoutExtension = root2.getNameWithoutExtension().toUpperCase(Locale.getDefault());
      result = Comparing.compare(
        myHeaderNameWithoutExtension.equals(root1NameWithoutExtension),
        myHeaderNameWithoutExtension.equals(root2NameWithoutExtension)
      );
      if (result != 0) {
        return -result;
      }

      // When neither or both roots match the header name, names are compared alphabetically, and
      // full paths break any remaining tie so the order is deterministic.
      result = Comparing.compare(root1NameWithoutExtension, root2NameWithoutExtension);
      if (result != 0) {
        return result;
      }

      return Comparing.compare(root1.getPath(), root2.getPath());
    }
  }
}
