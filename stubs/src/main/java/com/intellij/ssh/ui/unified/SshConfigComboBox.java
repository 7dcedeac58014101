// Stand-in for the host platform's SshConfigComboBox: chooses one of the stored SSH configurations.
package com.intellij.ssh.ui.unified;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshConfigComboBox extends ComboBox<SshConfig> {
  private final @Nullable Project myProject;
  private @Nullable Runnable myDataListener;

  public SshConfigComboBox(@NotNull Disposable parent, @Nullable Project project) {
    myProject = project;
    addActionListener(e -> {
      if (myDataListener != null) myDataListener.run();
    });
  }

  /** Selects the stored configuration with the id, if there is one. */
  public void reload(@Nullable String selectedId, @NotNull SshConfigVisibility visibility) {
    SshUiData data = SshConfigManager.getInstance(myProject).findCurrentDataById(selectedId);
    removeAllItems();
    if (data != null) {
      addItem(data.getConfig());
      setSelectedItem(data.getConfig());
    }
  }

  public @Nullable SshConfig getSelectedSshConfig() {
    return (SshConfig)getSelectedItem();
  }

  /** Called when the chosen configuration changes. */
  public void setDataListener(@Nullable Runnable listener) {
    myDataListener = listener;
  }
}
