/*
 * Tracks clangd's preamble telemetry in two ways. It keeps the set of precompiled preamble files
 * that exist, maintained by PreambleBuilt and PreambleRemoved events. It also counts, per target
 * file, how often a preamble was parsed, reused, cancelled or failed. ClangTelemetry feeds handle
 * each event name and object; per-file events are tried first, then the path events, and the
 * return value says whether the event was consumed. Each collection is guarded by its own monitor,
 * and the getters return copies or counts rather than live state.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The precompiled preamble files clangd reported as written and not yet removed, so that they can be
 * deleted when the server stops.
 */
public class ClangPreambleTelemetry {
  public static final Logger LOG = Logger.getInstance(ClangPreambleTelemetry.class.getName());

  @NotNull private final ClangUrlConverter myConverter;
  /**
   * Insertion-ordered, so listings follow the order paths were first built. Re-adding a known path
   * keeps its position, and removing an unknown path does nothing.
   */
  private final Set<String> myPreambleFiles = new LinkedHashSet<>();

  public ClangPreambleTelemetry(@NotNull ClangUrlConverter converter) {
    myConverter = converter;
  }

  boolean handle(@NotNull String eventName, @NotNull JsonObject event) {
    // An event that handlePerFile counted is not checked again for a path.
    if (handlePerFile(eventName, event)) return true;
    JsonElement path = event.get("path");
    if (path == null || !path.isJsonPrimitive()) return false;
    // The path is round-tripped through the converter, so it is stored in the form fromUri
    // produces. That lets a later PreambleRemoved for the same file find the entry.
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
      // A copy taken under the lock, so callers can iterate it while events keep arriving.
      return new ArrayList<>(myPreambleFiles);
    }
  }

  /**
   * Keyed by target file in the converter's path form. Entries are created on a file's first event
   * and never removed.
   */
  private final Map<String, FileCounters> myPerFile = new HashMap<>();

  /**
   * Counts the preamble builds of each target file: PreambleParsed, PreambleReused, PreambleCancelled
   * (a cancelled build was counted as parsed too) and PreambleFailed with the error's name.
   */
  private boolean handlePerFile(@NotNull String eventName, @NotNull JsonObject event) {
    if (!eventName.equals("PreambleParsed") && !eventName.equals("PreambleReused") &&
        !eventName.equals("PreambleCancelled") && !eventName.equals("PreambleFailed")) {
      return false;
    }
    JsonElement targetFile = event.get("targetFile");
    if (targetFile == null || !targetFile.isJsonPrimitive()) return false;
    // Unlike the path events, targetFile is taken as a URI and only converted back with fromUri.
    String file = myConverter.fromUri(targetFile.getAsString());
    synchronized (myPerFile) {
      FileCounters counters = myPerFile.computeIfAbsent(file, __ -> new FileCounters());
      switch (eventName) {
        case "PreambleParsed" -> counters.parses++;
        case "PreambleReused" -> counters.reuses++;
        case "PreambleCancelled" -> counters.cancels++;
        default -> {
          JsonElement error = event.get("error");
          // An event with no string error is still counted, under a key no BuildPreambleError name
          // matches, so it shows only in the total.
          counters.failures.merge(error != null && error.isJsonPrimitive() ? error.getAsString() : "", 1, Integer::sum);
        }
      }
    }
    return true;
  }

  private int count(@NotNull String file, @NotNull java.util.function.ToIntFunction<FileCounters> counter) {
    synchronized (myPerFile) {
      FileCounters counters = myPerFile.get(file);
      // A file with no events yet gives 0 for every counter.
      return counters == null ? 0 : counter.applyAsInt(counters);
    }
  }

  public int getPreambleParses(@NotNull String file) {
    return count(file, c -> c.parses);
  }

  public int getPreambleReuses(@NotNull String file) {
    return count(file, c -> c.reuses);
  }

  public int getPreambleCancels(@NotNull String file) {
    return count(file, c -> c.cancels);
  }

  public int getPreambleFailures(@NotNull String file) {
    // Sums the failures of every error name; for example, 2 DidntHitTargetFile and 1 without an
    // error give 3.
    return count(file, c -> c.failures.values().stream().mapToInt(Integer::intValue).sum());
  }

  public int getPreambleFailures(@NotNull String file, @NotNull BuildPreambleError error) {
    // Looks up by the constant's name, which must equal the event's error string exactly.
    return count(file, c -> c.failures.getOrDefault(error.name(), 0));
  }

  /**
   * Plain ints and a plain map, written and read only under myPerFile's lock.
   */
  private static final class FileCounters {
    int parses;
    int reuses;
    int cancels;
    final Map<String, Integer> failures = new HashMap<>();
  }
}
