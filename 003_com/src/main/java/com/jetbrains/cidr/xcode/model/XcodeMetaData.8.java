package com.jetbrains.cidr.xcode.model;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableTable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContext;
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContextsManager;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.xcode.frameworks.DestinationPair;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "XcodeMetaData",
  storages = @Storage("xcode.xml")
)
public class XcodeMetaData extends CidrWorkspace
  implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace {

  private final CachedValue<Pair<ImmutableTable<XCBuildConfiguration,DestinationPair,XCResolveConfiguration>,ImmutableMultimap<XCBuildConfiguration,OCUnloadedResolveContext>>> myResolveConfigurationsCache;

  /**
   * Adapter exposing this workspace's unloaded resolve contexts; it reads them from the metadata
   * captured when it was constructed.
   */
  public static final class Unloaded implements OCUnloadedResolveContextsManager {
    @Nullable
    private final XcodeMetaData myMetaData;

    @SuppressWarnings("AssignmentToNull")
    public Unloaded(@NotNull Project project) {
      final XcodeMetaData metaData = XcodeMetaData.getInstance(project);
      // The metadata is captured only if already initialized at construction time; otherwise every
      // query acts as if nothing is loaded and it never re-checks.
      myMetaData = metaData.isInitialized() ? metaData : null;
    }

    @Override
    public boolean isReady() {
      // With no metadata there is nothing to wait for, so it reports ready; otherwise it is ready
      // only while no workspace sync is running.
      return myMetaData == null || !myMetaData.isSynchronizingOCWorkspace();
    }

    @NotNull
    @Override
    public List<OCUnloadedResolveContext> getAllUnloadedContexts() {
      // Values come from the second half of the cached pair, so reading them may trigger
      // recomputation of the whole configuration cache.
      final List<OCUnloadedResolveContext> result = myMetaData != null
        ? myMetaData.myResolveConfigurationsCache.getValue().second.values().asList()
        : ContainerUtil.emptyList();

      return result;
    }

    @NotNull
    @Override
    public List<OCUnloadedResolveContext> getAllUnloadedContextsForFile(@NotNull VirtualFile sourceFile) {
      // Concatenates the contexts of every build configuration the file belongs to; a file in no
      // configuration yields an empty list.
      final List<OCUnloadedResolveContext> result = myMetaData != null
        ? ContainerUtil.immutableList(CollectionsKt.flatMap(myMetaData.getBuildsConfigurationsForFile(sourceFile), myMetaData::getUnloadedContextsMap))
        : ContainerUtil.emptyList();

      return result;
    }

  }

  /**
   * Snapshot of the opened workspace and its projects; empty() gives the state with no workspace
   * file and no projects.
   */
  private static final class WorkspaceState {
    @Nullable
    final XCWorkspaceFile myWorkspaceFile;
    @NotNull
    final List<PBXProjectFile> myWorkspaceProjects;
    @NotNull
    final List<PBXProjectFile> myAllProjects;

    private
    WorkspaceState(@Nullable XCWorkspaceFile workspaceFile, @NotNull List<PBXProjectFile> workspaceProjects, @NotNull List<PBXProjectFile> allProjects) {
      myWorkspaceFile = workspaceFile;
      myWorkspaceProjects = workspaceProjects;
      myAllProjects = allProjects;
    }

    @NotNull
    static WorkspaceState empty() {
      return new WorkspaceState(null, Collections.<PBXProjectFile>emptyList(), Collections.<PBXProjectFile>emptyList());
    }

    public boolean isEmpty() {
      // Empty only when all three parts are absent, so a project list without a workspace file
      // still counts as non-empty.
      return myWorkspaceFile == null && myWorkspaceProjects.isEmpty() && myAllProjects.isEmpty();
    }
  }
}
