/*
 * Project service that creates the project's VcpkgManifestManager on the first getManifestManager
 * call and returns that same instance afterwards. The volatile field and the second null check
 * inside the synchronized block keep two threads calling at once from each creating a manager.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.packagemanager.vcpkg.manifest.VcpkgManifestManager;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the project's vcpkg.json manager, made on first use.
 */
@Service(Service.Level.PROJECT)
public final class ManifestVcpkgService {
  private final Project project;
  private volatile VcpkgManifestManager manifestManager;

  public ManifestVcpkgService(@NotNull Project project) {
    this.project = project;
  }

  public static @NotNull ManifestVcpkgService getInstance(@NotNull Project project) {
    return project.getService(ManifestVcpkgService.class);
  }

  public @NotNull VcpkgManifestManager getManifestManager() {
    if (manifestManager == null) {
      synchronized (this) {
        if (manifestManager == null) manifestManager = new VcpkgManifestManager(project);
      }
    }
    return manifestManager;
  }
}
