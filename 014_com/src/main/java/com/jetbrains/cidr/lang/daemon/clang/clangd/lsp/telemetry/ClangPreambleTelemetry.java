package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The precompiled preamble files clangd reported as written and not yet removed, so that they can be
 * deleted when the server stops.
 */
public class ClangPreambleTelemetry {
  public static final Logger LOG = Logger.getInstance(ClangPreambleTelemetry.class.getName());

  @NotNull private final ClangUrlConverter myConverter;
  private final Set<String> myPreambleFiles = new LinkedHashSet<>();

  public ClangPreambleTelemetry(@NotNull ClangUrlConverter converter) {
    myConverter = converter;
  }

  boolean handle(@NotNull String eventName, @NotNull JsonObject event) {
    JsonElement path = event.get("path");
    if (path == null || !path.isJsonPrimitive()) return false;
    String preamblePath = myConverter.fromUri(myConverter.toUri(path.getAsString()));
    switch (eventName) {
      case "PreambleBuilt":
        synchronized (myPreambleFiles) {
          myPreambleFiles.add(preamblePath);
        }
        return true;
      case "PreambleRemoved":
        synchronized (myPreambleFiles) {
          myPreambleFiles.remove(preamblePath);
        }
        return true;
      default:
        return false;
    }
  }

  @NotNull
  public Collection<String> getPreambleFiles() {
    synchronized (myPreambleFiles) {
      return new ArrayList<>(myPreambleFiles);
    }
  }
}
