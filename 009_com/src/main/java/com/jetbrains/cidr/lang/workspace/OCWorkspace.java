/*
 * Declares a per-project workspace of resolve configurations, fetched as a project component, read
 * by client key, file, path or id, and changed through a ModifiableModel. Overloads without a
 * client key route to LEGACY_CLIENT_KEY. Shorter overloads fill in defaults, so each family ends
 * in a single abstract method that implementations supply.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCWorkspace {
  @NotNull
  static OCWorkspace getInstance(@NotNull Project project) {
    return project.getComponent(OCWorkspace.class);
  }

  /**
   * Versions are kept per client key, so different clients can each report their own value.
   */
  int getClientVersion(@NotNull String clientKey);

  /** @deprecated Delegates to {@link #getClientVersion(String)} with {@link #LEGACY_CLIENT_KEY}. */
  @Deprecated
  default int getClientVersion() {
    return getClientVersion(LEGACY_CLIENT_KEY);
  }

  @NotNull
  List<OCResolveConfiguration> getConfigurations();

  @NotNull
  List<OCResolveConfiguration> getConfigurations(@NotNull String clientKey);

  /**
   * A file can map to several configurations, hence a list rather than a single result.
   */
  @NotNull
  List<OCResolveConfiguration> getConfigurationsForFile(@NotNull VirtualFile file);

  @NotNull
  List<OCResolveConfiguration> getConfigurationsForFile(@NotNull String filePath);

  @Nullable
  OCResolveConfiguration getConfigurationById(@NotNull String id);

  @NotNull
  default ModifiableModel getModifiableModel(@NotNull String clientKey) {
    return getModifiableModel(clientKey, false);
  }

  /** @deprecated Delegates to {@link #getModifiableModel(boolean)} without clearing. */
  @Deprecated
  @NotNull
  default ModifiableModel getModifiableModel() {
    return getModifiableModel(false);
  }

  /**
   * Every getModifiableModel overload ends here, so an implementation only has to handle the key
   * and clear flag in this method.
   */
  @NotNull
  ModifiableModel getModifiableModel(@NotNull String clientKey, boolean clear);

  /** @deprecated Delegates to {@link #getModifiableModel(String, boolean)} with {@link #LEGACY_CLIENT_KEY}. */
  @Deprecated
  @NotNull
  default ModifiableModel getModifiableModel(boolean clear) {
    return getModifiableModel(LEGACY_CLIENT_KEY, clear);
  }

  OCWorkspaceModificationTrackers getModificationTrackers();

  interface ModifiableModel {
    void setClientVersion(int clientVersion);

    @NotNull
    List<OCResolveConfiguration.ModifiableModel> getConfigurations();

    @Nullable
    OCResolveConfiguration.ModifiableModel getConfigurationById(@NotNull String id);

    @NotNull
    default OCResolveConfiguration.ModifiableModel addConfiguration(@NotNull String id, @NotNull String name) {
      // Fills in a null variant, so addConfiguration("a", "b") becomes addConfiguration("a", "b",
      // null, "/") after the next overload adds the root path.
      return addConfiguration(id, name, null);
    }

    @NotNull
    default OCResolveConfiguration.ModifiableModel addConfiguration(@NotNull String id,
                                                                    @NotNull String name,
                                                                    @Nullable OCVariant variant) {
      return addConfiguration(id, name, variant, "/");
    }

    /**
     * The only abstract addConfiguration; shorter overloads reach it with rootPath "/".
     */
    @NotNull
    OCResolveConfiguration.ModifiableModel addConfiguration(@NotNull String id,
                                                            @NotNull String name,
                                                            @Nullable OCVariant variant,
                                                            @NotNull String rootPath);

    void removeConfiguration(@NotNull OCResolveConfiguration.ModifiableModel configuration);

    void clear();

    void preCommit();

    void commit();

    void dispose();
  }

  /**
   * The fixed key used by the deprecated keyless overloads of getClientVersion and
   * getModifiableModel.
   */
  @NotNull String LEGACY_CLIENT_KEY = "Legacy";
}
