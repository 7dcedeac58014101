// Stand-in for the web deployment plug-in's PublishConfig: a project's path mappings, exclusions and upload options per server.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PublishConfig implements Cloneable {
  public enum AutoUploadState { NEVER, ON_EXPLICIT_SAVE, ALWAYS }

  public enum TraceLevel { GENERAL, DETAILS }

  private static final Map<Project, PublishConfig> ourInstances = new WeakHashMap<>();
  private Map<String, List<DeploymentPathMapping>> myPathMappings = new HashMap<>();
  private Map<String, List<ExcludedPath>> myExcludedPaths = new HashMap<>();
  private AutoUploadState myAutoUploadState = AutoUploadState.NEVER;
  private boolean myAutoUploadExternalChanges;
  private boolean myDeleteMissingItems;

  public PublishConfig(@Nullable Project project) {
  }

  public static synchronized @NotNull PublishConfig getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, PublishConfig::new);
  }

  public @NotNull List<DeploymentPathMapping> getPathMappings(@NotNull String serverId) {
    return myPathMappings.getOrDefault(serverId, List.of());
  }

  public void setPathMappingsSilently(@NotNull String serverId, @NotNull List<DeploymentPathMapping> mappings) {
    myPathMappings.put(serverId, new ArrayList<>(mappings));
  }

  public @NotNull List<ExcludedPath> getExcludedPaths(@NotNull String serverId) {
    return myExcludedPaths.getOrDefault(serverId, List.of());
  }

  public void setExcludedPaths(@NotNull String serverId, @NotNull List<ExcludedPath> excludedPaths) {
    myExcludedPaths.put(serverId, new ArrayList<>(excludedPaths));
  }

  /**
   * Always GENERAL in this stub, unlike the plugin, where the level follows the project's
   * deployment options.
   */
  public @NotNull TraceLevel getTraceLevel() { return TraceLevel.GENERAL; }
  /** No names are excluded here (no exclusion pattern is configured). */
  public boolean isExcludedByName(@NotNull String path) { return false; }
  /**
   * Always false in this stub; in the plugin the project's option for creating empty directories
   * decides.
   */
  public boolean isCreateEmptyDirectories() { return false; }
  /** -1: no folder permissions are set. */
  public int getFolderPermissions() { return -1; }
  /**
   * Always false in this stub; in the plugin the project's option for stopping on the first error
   * decides.
   */
  public boolean isStopOnFirstError() { return false; }
  public void setAutoUploadState(@NotNull AutoUploadState state) { myAutoUploadState = state; }
  public void setAutoUploadExternalChanges(boolean value) { myAutoUploadExternalChanges = value; }
  public void setDeleteMissingItems(boolean value) { myDeleteMissingItems = value; }
  public boolean isDeleteMissingItems() { return myDeleteMissingItems; }

  /** The mapping whose deploy path holds the server file most closely; no excluded mapping is kept here. */
  public @NotNull Pair<DeploymentPathMapping, Boolean> getNearestMappingDeploy2Local(@NotNull FileObject remoteFile, boolean strict,
                                                                                    @NotNull Deployable server) {
    return Pair.create(nearest(remoteFile.getName().getPath(), server, true), false);
  }

  /** The mapping whose local path holds the local file most closely; no excluded mapping is kept here. */
  public @NotNull Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(@NotNull FileObject localFile, boolean strict,
                                                                                boolean allowEmptyDeployPath, boolean ignoreExcluded,
                                                                                @NotNull Deployable server) {
    return Pair.create(nearest(DeploymentPathUtils.getLocalPath(localFile), server, false), false);
  }

  public @NotNull Pair<List<DeploymentPathMapping>, Boolean> getChildMappingsDeploy2Local(@NotNull FileObject remoteFile,
                                                                                         @NotNull Deployable server) {
    return Pair.create(children(remoteFile.getName().getPath(), server, true), false);
  }

  public @NotNull Pair<List<DeploymentPathMapping>, Boolean> getChildMappingsForLocal(@NotNull FileObject localFile, boolean strict,
                                                                                     boolean ignoreExcluded, @NotNull Deployable server) {
    return Pair.create(children(DeploymentPathUtils.getLocalPath(localFile), server, false), false);
  }

  private @Nullable DeploymentPathMapping nearest(String path, Deployable server, boolean deploySide) {
    DeploymentPathMapping best = null;
    int bestLength = -1;
    for (DeploymentPathMapping mapping : getPathMappings(server.getServer().getId())) {
      String root = deploySide ? mapping.getFullDeployPath(server) : mapping.getLocalPath();
      if (root != null && isUnder(path, root) && root.length() > bestLength) {
        best = mapping;
        bestLength = root.length();
      }
    }
    return best;
  }

  private List<DeploymentPathMapping> children(String path, Deployable server, boolean deploySide) {
    List<DeploymentPathMapping> result = new ArrayList<>();
    for (DeploymentPathMapping mapping : getPathMappings(server.getServer().getId())) {
      String root = deploySide ? mapping.getFullDeployPath(server) : mapping.getLocalPath();
      if (root != null && !root.equals(path) && isUnder(root, path)) result.add(mapping);
    }
    return result;
  }

  private static boolean isUnder(String path, String root) {
    return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
  }

  @Override
  public PublishConfig clone() {
    try {
      PublishConfig copy = (PublishConfig)super.clone();
      copy.myPathMappings = new HashMap<>(myPathMappings);
      copy.myExcludedPaths = new HashMap<>(myExcludedPaths);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
