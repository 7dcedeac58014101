// Stand-in for the host platform's DelegatingExternalSystemSettingsListener: forwards every event to a delegate.
package com.intellij.openapi.externalSystem.settings;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Set;

public class DelegatingExternalSystemSettingsListener<S extends ExternalProjectSettings> implements ExternalSystemSettingsListener<S> {
  private final ExternalSystemSettingsListener<S> delegate;

  public DelegatingExternalSystemSettingsListener(@NotNull ExternalSystemSettingsListener<S> delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onProjectRenamed(@NotNull String oldName, @NotNull String newName) {
    delegate.onProjectRenamed(oldName, newName);
  }

  @Override
  public void onProjectsLinked(@NotNull Collection<S> settings) {
    delegate.onProjectsLinked(settings);
  }

  @Override
  public void onProjectsUnlinked(@NotNull Set<String> linkedProjectPaths) {
    delegate.onProjectsUnlinked(linkedProjectPaths);
  }

  @Override
  public void onUseAutoImportChange(boolean currentValue, @NotNull String linkedProjectPath) {
    delegate.onUseAutoImportChange(currentValue, linkedProjectPath);
  }

  @Override
  public void onBulkChangeStart() {
    delegate.onBulkChangeStart();
  }

  @Override
  public void onBulkChangeEnd() {
    delegate.onBulkChangeEnd();
  }
}
