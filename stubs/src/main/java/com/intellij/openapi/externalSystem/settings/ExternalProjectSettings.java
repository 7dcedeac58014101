// Stand-in for the host platform's ExternalProjectSettings: the settings of one linked external project.
package com.intellij.openapi.externalSystem.settings;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

public abstract class ExternalProjectSettings implements Comparable<ExternalProjectSettings>, Cloneable {
  private String externalProjectPath;
  private Set<String> modules = new HashSet<>();
  private boolean useAutoImport;

  public String getExternalProjectPath() {
    return externalProjectPath;
  }

  public void setExternalProjectPath(String externalProjectPath) {
    this.externalProjectPath = externalProjectPath;
  }

  public @NotNull Set<String> getModules() {
    return modules;
  }

  public void setModules(@NotNull Set<String> modules) {
    this.modules = modules;
  }

  public boolean isUseAutoImport() {
    return useAutoImport;
  }

  public void setUseAutoImport(boolean useAutoImport) {
    this.useAutoImport = useAutoImport;
  }

  @Override
  public int compareTo(@NotNull ExternalProjectSettings that) {
    return String.valueOf(externalProjectPath).compareTo(String.valueOf(that.externalProjectPath));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExternalProjectSettings that && java.util.Objects.equals(externalProjectPath, that.externalProjectPath);
  }

  @Override
  public int hashCode() {
    return externalProjectPath == null ? 0 : externalProjectPath.hashCode();
  }

  @Override
  public abstract @NotNull ExternalProjectSettings clone();

  protected void copyTo(@NotNull ExternalProjectSettings receiver) {
    receiver.externalProjectPath = externalProjectPath;
    receiver.modules = new HashSet<>(modules);
    receiver.useAutoImport = useAutoImport;
  }

  /** Applies the defaults of a newly linked project: auto-import stays off unless turned on. */
  public void setupNewProjectDefault() {
  }
}
