/*
 * Collects one daemon's clangd statistics in three parts. GeneralTelemetry counts the reparses the
 * IDE sent and the parse start and finish events. ClangPreambleTelemetry tracks preamble events.
 * ClientsTelemetry counts how reference resolution through clangd turned out. Raw events go
 * through handle, which offers each one to the general part first and then to the preamble part. A
 * ClangTelemetryListener broadcast on the project's message bus follows each preamble event and
 * each client counter change. Counters sit behind per-map locks or atomics, so events and readers
 * may run on different threads.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdClientsListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Statistics of one clangd daemon: what the IDE sent and the telemetry events clangd reported.
 */
public class ClangTelemetry {
  @NotNull private final Project myProject;
  @NotNull private final GeneralTelemetry myGeneralTelemetry = new GeneralTelemetry();
  @NotNull private final ClangPreambleTelemetry myPreambleTelemetry;

  public ClangTelemetry(@NotNull Project project, @NotNull ClangUrlConverter converter) {
    myProject = project;
    myPreambleTelemetry = new ClangPreambleTelemetry(converter);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public GeneralTelemetry getGeneralTelemetry() {
    return myGeneralTelemetry;
  }

  @NotNull
  public ClangPreambleTelemetry getPreambleTelemetry() {
    return myPreambleTelemetry;
  }

  /**
   * Takes one telemetry event of clangd, a JSON object named by its "eventName" member; returns
   * whether it was understood.
   */
  public boolean handle(@Nullable Object rawEvent) {
    // Anything but a JSON object, null included, is rejected without further inspection.
    if (!(rawEvent instanceof JsonObject)) return false;
    JsonObject event = (JsonObject)rawEvent;
    JsonElement name = event.get("eventName");
    if (name == null || !name.isJsonPrimitive()) return false;
    // General events are consumed here and publish nothing, so listeners only see those counts by
    // reading them.
    if (myGeneralTelemetry.handle(name.getAsString(), event)) return true;
    if (!myPreambleTelemetry.handle(name.getAsString(), event)) return false;
    // syncPublisher calls the listeners before handle returns, on the thread that delivered the
    // event.
    myProject.getMessageBus().syncPublisher(ClangTelemetryListener.TOPIC).onPreambleTelemetry(this);
    return true;
  }

  @NotNull private final ClientsTelemetry myClientsTelemetry = new ClientsTelemetry();

  @NotNull
  public ClientsTelemetry getClientsTelemetry() {
    return myClientsTelemetry;
  }

  /**
   * How many references the IDE resolved through clangd, failed to, or resolved without it; told
   * through ClangdClientsListener.
   */
  public final class ClientsTelemetry implements ClangdClientsListener {
    /**
     * Atomics, so resolves reported from several threads are each counted without a lock.
     */
    private final AtomicInteger myResolved = new AtomicInteger();
    private final AtomicInteger myFailed = new AtomicInteger();
    private final AtomicInteger myAvoided = new AtomicInteger();

    public int getResolvedViaClangd() {
      return myResolved.get();
    }

    public int getResolveViaClangdFailed() {
      return myFailed.get();
    }

    public int getResolveViaClangdAvoided() {
      return myAvoided.get();
    }

    @Override
    public void onResolveViaClangd(@NotNull PsiReference reference) {
      // The reference itself is not kept; only the count changes.
      count(myResolved);
    }

    @Override
    public void onResolveViaClangdFailed(@NotNull PsiReference reference) {
      count(myFailed);
    }

    @Override
    public void onResolveViaClangdAvoided(@NotNull PsiReference reference) {
      count(myAvoided);
    }

    private void count(@NotNull AtomicInteger counter) {
      counter.incrementAndGet();
      // Every increment publishes at once. Listeners read the counters when they run, so they may
      // already see later increments.
      myProject.getMessageBus().syncPublisher(ClangTelemetryListener.TOPIC).onClientsTelemetry(ClangTelemetry.this);
    }
  }

  /**
   * How many reparses were sent for each file url.
   */
  public static final class GeneralTelemetry {
    private final Map<String, Integer> myReparsesSent = new HashMap<>();

    public void notifyReparseSent(@NotNull ClangReparseNotification notification) {
      synchronized (myReparsesSent) {
        // Keyed by the file's url: the first reparse of a url stores 1, and each later one adds 1.
        myReparsesSent.merge(notification.getFile().getUrl(), 1, Integer::sum);
      }
    }

    public int getReparsesSent(@NotNull String url) {
      synchronized (myReparsesSent) {
        // A url that was never reparsed gives 0.
        return myReparsesSent.getOrDefault(url, 0);
      }
    }

    /**
     * Keyed by the targetFile string exactly as clangd sent it, with no conversion, unlike the
     * preamble counters.
     */
    private final Map<String, ParseStats> myParsedFiles = new HashMap<>();

    /**
     * Counts the ParseStarted and ParseFinished events per target file; other events are left to
     * the other telemetries.
     */
    boolean handle(@NotNull String eventName, @NotNull JsonObject event) {
      final boolean started = "ParseStarted".equals(eventName);
      // Any other name returns false, so ClangTelemetry offers the event to the preamble telemetry
      // next.
      if (!started && !"ParseFinished".equals(eventName)) return false;
      final JsonElement targetFile = event.get("targetFile");
      // A start or finish without a string targetFile is not counted. It returns false and is
      // passed on, where no preamble handler matches it.
      if (targetFile == null || !targetFile.isJsonPrimitive()) return false;
      synchronized (myParsedFiles) {
        final ParseStats stats = myParsedFiles.computeIfAbsent(targetFile.getAsString(), __ -> new ParseStats());
        if (started) {
          stats.parseStartedCounter++;
        }
        else {
          stats.parseFinishedCounter++;
        }
      }
      return true;
    }

    /**
     * The consumer runs while the lock is held, so event handling waits until it returns.
     */
    public void forEachParsedFile(@NotNull BiConsumer<String, ParseStats> consumer) {
      synchronized (myParsedFiles) {
        // The consumer gets the live ParseStats objects, not copies, so values read after it
        // returns may already have changed.
        myParsedFiles.forEach(consumer);
      }
    }
  }

  /**
   * Public mutable fields that GeneralTelemetry changes only under its map's lock. Outside
   * forEachParsedFile, reads of them have no visibility guarantee.
   */
  public static final class ParseStats {
    public int parseStartedCounter;
    public int parseFinishedCounter;
  }
}
