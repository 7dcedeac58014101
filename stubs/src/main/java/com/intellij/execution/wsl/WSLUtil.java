// Stand-in for the host platform's WSLUtil: the WSL distributions installed on this (Windows) machine.
package com.intellij.execution.wsl;

import com.intellij.openapi.util.SystemInfo;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class WSLUtil {
  /** What wsl.exe -l -q lists; none off Windows or when wsl.exe cannot run. */
  public static @NotNull List<WSLDistribution> getAvailableDistributions() {
    if (!SystemInfo.isWindows) return List.of();
    try {
      Process process = new ProcessBuilder("wsl.exe", "-l", "-q").start();
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_16LE);
      return out.lines().map(String::trim).filter(line -> !line.isEmpty()).map(WSLDistribution::new).toList();
    }
    catch (IOException e) {
      return List.of();
    }
  }
}
