// Stand-in for the host platform's SshConfigManager: the stored SSH configurations, kept in memory.
package com.intellij.ssh.config.unified;

import com.intellij.openapi.project.Project;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SshConfigManager {
  public static final Topic<Listener> SSH_CONFIGS = Topic.create("SSH configs", Listener.class);

  private static final SshConfigManager INSTANCE = new SshConfigManager();
  private final List<SshUiData> myConfigs = new CopyOnWriteArrayList<>();

  /**
   * Every project, and null, get one shared instance here, whereas the platform's manager gives
   * each project its own.
   */
  public static @NotNull SshConfigManager getInstance(@Nullable Project project) {
    return INSTANCE;
  }

  public @NotNull SshUiData register(@NotNull SshUiData data) {
    myConfigs.add(data);
    return data;
  }

  public @Nullable SshConfig findConfigByName(@NotNull String name) {
    for (SshUiData data : myConfigs) {
      if (data.getConfig().getName().equals(name)) return data.getConfig();
    }
    return null;
  }

  public @Nullable SshUiData findCurrentDataById(@Nullable String id) {
    if (id == null) return null;
    for (SshUiData data : myConfigs) {
      if (id.equals(data.getConfig().getId())) return data;
    }
    return null;
  }

  public interface Listener {
    default void sshConfigsChanged() {
    }
  }
}
