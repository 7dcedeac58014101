/*
 * Counts clangd parse activity, both overall and per target file. `handle` looks at the name of a
 * raw telemetry event. On "ParseStarted" or "ParseFinished" it bumps a global atomic counter and
 * the matching counter in that file's `ParseStats`. `notifyReparseSent` records outgoing reparse
 * notifications against the file converted from the notification URL. All per-file state lives in
 * one map guarded by locking on the map itself. The totals are atomics, so their getters need no
 * lock.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public class ClangGeneralTelemetry {
  @NotNull
  private final ClangUrlConverter myConverter;
  /**
   * Per-file stats are keyed by target file name. Every read or write of the map or of a
   * `ParseStats` in it happens inside `synchronized (myParsedFiles)`.
   */
  private final Map<String, ParseStats> myParsedFiles = new HashMap<>();
  private final AtomicInteger myParseStartedCounter = new AtomicInteger();
  private final AtomicInteger myParseFinishedCounter = new AtomicInteger();

  public ClangGeneralTelemetry(@NotNull final ClangUrlConverter converter) {
    myConverter = converter;
  }

  /**
   * Returns true only when the event was consumed as a parse start or finish. Unknown names and
   * events without a name return false.
   */
  boolean handle(final Object rawEvent) {
    final String eventName = AbstractTelemetryEvent.getEventName(rawEvent);
    if (eventName == null) return false;
    switch (eventName) {
      case "ParseStarted": {
        myParseStartedCounter.incrementAndGet();
        final ParseStartedEvent parseStartedEvent = ParseStartedEvent.tryInstantiate(rawEvent);
        // Once the name has matched, the typed event is expected to instantiate. With assertions
        // disabled, a null here would throw on `targetFile`.
        assert parseStartedEvent != null;
        synchronized (myParsedFiles) {
          final ParseStats stats = getStatsNoSync(parseStartedEvent.targetFile);
          stats.parseStartedCounter++;
        }
        return true;
      }
      case "ParseFinished": {
        myParseFinishedCounter.incrementAndGet();
        final ParseFinishedEvent parseFinishedEvent = ParseFinishedEvent.tryInstantiate(rawEvent);
        assert parseFinishedEvent != null;
        synchronized (myParsedFiles) {
          final ParseStats stats = getStatsNoSync(parseFinishedEvent.targetFile);
          stats.parseFinishedCounter++;
        }
        return true;
      }
      default:
        return false;
    }
  }

  public void notifyReparseSent(@NotNull final ClangReparseNotification notification) {
    synchronized (myParsedFiles) {
      // The URL is passed through `myConverter.fromUrl` before the lookup, so the map key comes
      // from the converter and not from the raw URL. For example, one reparse sent and one
      // "ParseStarted" for the same key give counts 1/1/0 until "ParseFinished" arrives.
      final ParseStats stats = getStatsNoSync(myConverter.fromUrl(notification.getUrl()));
      stats.parseRequestSentCounter++;
    }
  }

  public int getParseStartedCounter() {
    return myParseStartedCounter.get();
  }

  public int getParseFinishedCounter() {
    return myParseFinishedCounter.get();
  }

  public int getNumberOfParsedFiles() {
    synchronized (myParsedFiles) {
      return myParsedFiles.size();
    }
  }

  public void forEachParsedFile(@NotNull final BiConsumer<String, ParseStats> consumer) {
    synchronized (myParsedFiles) {
      // The consumer runs while the lock is held, so event handling blocks until it returns. The
      // `ParseStats` objects it receives are the live, mutable entries.
      myParsedFiles.forEach(consumer);
    }
  }

  // Caller must hold the lock on myParsedFiles
  @NotNull
  private ParseStats getStatsNoSync(@NotNull final String targetFile) {
    // The first sighting of a file creates a zero-filled entry. So a "ParseFinished" with no prior
    // start still yields an entry with `parseFinishedCounter` at 1.
    final ParseStats stats = myParsedFiles.computeIfAbsent(targetFile, __ -> new ParseStats());
    return stats;
  }

  /**
   * These are plain mutable counters with no synchronization of their own. Here they are only
   * incremented while the enclosing map's lock is held.
   */
  public static final class ParseStats {
    public int parseRequestSentCounter;
    public int parseStartedCounter;
    public int parseFinishedCounter;
  }

}
