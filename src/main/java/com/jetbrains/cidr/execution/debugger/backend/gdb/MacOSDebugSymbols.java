package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.configurations.GeneralCommandLine;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The indirect symbols (the stubs through which a macOS executable calls into shared libraries) of the program
 * to debug: a frame whose program counter is one of them has no code of its own to show.
 */
final class MacOSDebugSymbols {
  /**
   * A line of {@code otool -Iv}: the stub's address, its index in the symbol table and the symbol.
   */
  private static final Pattern INDIRECT_SYMBOL_LINE = Pattern.compile("^0x([0-9a-fA-F]+)\\s+\\S+\\s+\\S+.*$");

  private MacOSDebugSymbols() {
  }

  /**
   * The addresses of the indirect symbols of the executable {@code commandLine} starts, as {@code otool -Iv} lists them.
   */
  static @NotNull LongSet load(@NotNull GeneralCommandLine commandLine) throws IOException {
    Process otool = new ProcessBuilder("otool", "-Iv", commandLine.getExePath()).redirectErrorStream(true).start();
    LongSet result = new LongOpenHashSet();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(otool.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher matcher = INDIRECT_SYMBOL_LINE.matcher(line.trim());
        if (matcher.matches()) {
          result.add(Long.parseUnsignedLong(matcher.group(1), 16));
        }
      }
    }
    try {
      if (!otool.waitFor(30, TimeUnit.SECONDS)) {
        otool.destroy();
        throw new IOException("otool did not finish in time");
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    if (otool.exitValue() != 0) {
      throw new IOException("otool failed with exit code " + otool.exitValue());
    }
    return result;
  }
}
