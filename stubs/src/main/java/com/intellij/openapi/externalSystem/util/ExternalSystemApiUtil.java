// Stand-in for the host platform's ExternalSystemApiUtil: walking external project data trees and path helpers.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.ExternalSystemManager;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ExternalSystemApiUtil {
  private ExternalSystemApiUtil() {
  }

  public static @NotNull String toCanonicalPath(@NotNull String path) {
    return path.replace('\\', '/');
  }

  public static @NotNull List<ExternalSystemManager<?, ?, ?, ?, ?>> getAllManagers() {
    return new ArrayList<>(ExternalSystemManager.EP_NAME.getExtensionList());
  }

  @SuppressWarnings("unchecked")
  public static @Nullable <T> DataNode<T> findParent(@NotNull DataNode<?> node, @NotNull Key<T> key) {
    DataNode<?> parent = node.getParent();
    while (parent != null) {
      if (key.equals(parent.getKey())) return (DataNode<T>)parent;
      parent = parent.getParent();
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static @NotNull <T> Collection<DataNode<T>> findAll(@NotNull DataNode<?> parent, @NotNull Key<T> key) {
    List<DataNode<T>> result = new ArrayList<>();
    for (DataNode<?> child : parent.getChildren()) {
      if (key.equals(child.getKey())) result.add((DataNode<T>)child);
    }
    return result;
  }

  /** The settings of the given external system, from its registered manager. */
  @SuppressWarnings("rawtypes")
  public static @NotNull com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings getSettings(
    @NotNull com.intellij.openapi.project.Project project, @NotNull com.intellij.openapi.externalSystem.model.ProjectSystemId externalSystemId) {
    for (ExternalSystemManager<?, ?, ?, ?, ?> manager : getAllManagers()) {
      if (manager.getSystemId().equals(externalSystemId)) {
        Object settings = manager.getSettingsProvider().fun(project);
        if (settings instanceof com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings) {
          return (com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings)settings;
        }
      }
    }
    throw new IllegalArgumentException("Can't retrieve external system settings for id '" + externalSystemId.getId() + "': no manager is registered");
  }

  /** Every node under the parent, at any depth, with that key. */
  @SuppressWarnings("unchecked")
  public static @NotNull <T> Collection<DataNode<T>> findAllRecursively(@NotNull DataNode<?> parent, @NotNull Key<T> key) {
    List<DataNode<T>> result = new ArrayList<>();
    for (DataNode<?> child : parent.getChildren()) {
      if (key.equals(child.getKey())) result.add((DataNode<T>)child);
      result.addAll(findAllRecursively(child, key));
    }
    return result;
  }

  /** The first child of the parent with that key, or null. */
  @SuppressWarnings("unchecked")
  public static @Nullable <T> DataNode<T> find(@NotNull DataNode<?> parent, @NotNull Key<T> key) {
    for (DataNode<?> child : parent.getChildren()) {
      if (key.equals(child.getKey())) return (DataNode<T>)child;
    }
    return null;
  }

  /** The name a linked project is shown under: its directory name, after the root project's name when it lies in another one. */
  public static @NotNull String getProjectRepresentationName(@NotNull String targetProjectPath, @Nullable String rootProjectPath) {
    String targetName = new java.io.File(targetProjectPath).getName();
    if (rootProjectPath == null || toCanonicalPath(rootProjectPath).equals(toCanonicalPath(targetProjectPath))) return targetName;
    return new java.io.File(rootProjectPath).getName() + ":" + targetName;
  }

  /** Whether the module belongs to a project that the external system has linked. */
  public static boolean isExternalSystemAwareModule(@NotNull com.intellij.openapi.externalSystem.model.ProjectSystemId systemId,
                                                    @Nullable com.intellij.openapi.module.Module module) {
    if (module == null) return false;
    for (ExternalSystemManager<?, ?, ?, ?, ?> manager : getAllManagers()) {
      if (manager.getSystemId().equals(systemId)) return !getSettings(module.getProject(), systemId).getLinkedProjectsSettings().isEmpty();
    }
    return false;
  }
}
