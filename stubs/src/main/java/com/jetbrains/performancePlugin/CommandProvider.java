// Stand-in for the performance-test plugin's CommandProvider: the extension through which a plug-in hands its playback commands, by prefix, to the script player.
package com.jetbrains.performancePlugin;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public interface CommandProvider {
  @NotNull Map<String, CreateCommand> getCommands();
}
