package com.jetbrains.cidr.lang.performance;

import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Hands the C/C++ playback commands to the performance-test plugin under their script prefixes.
 */
public class OCPerformanceCommandProvider implements CommandProvider {
  @Override
  public @NotNull Map<String, CreateCommand> getCommands() {
    return Map.of(OCWaitForSymbolsCommand.PREFIX, OCWaitForSymbolsCommand::new);
  }
}
