package com.jetbrains.cidr.util.events;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.util.events.CidrEventTracer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/**
 * A timed span of work (a debugger command, an evaluation, ...) used in try-with-resources: opening it begins an event
 * of the category, name and details in the {@link CidrEventTracer}, closing it ends the event; when debug logging is
 * on, closing it also logs how long the span took.
 */
public final class CidrEventSpan implements AutoCloseable {
  private static final Logger LOG = Logger.getInstance(CidrEventSpan.class);

  @NotNull private final String myCategory;
  @NotNull private final Supplier<String> myName;
  @NotNull private final Supplier<String> myDetails;
  private final long myStartNanos = System.nanoTime();

  public CidrEventSpan(@NotNull String category, @NotNull String name, @Nullable Object details) {
    this(category, () -> name, () -> details == null ? null : String.valueOf(details));
  }

  public CidrEventSpan(@NotNull String category, @NotNull Supplier<String> name, @NotNull Supplier<String> details) {
    myCategory = category;
    myName = name;
    myDetails = details;
    CidrEventTracer.getInstance().begin(category, name.get(), details.get());
  }

  @Override
  public void close() {
    CidrEventTracer.getInstance().end();
    if (!LOG.isDebugEnabled()) return;
    String details = myDetails.get();
    LOG.debug("[" + myCategory + "] " + myName.get() + (details != null ? " " + details : "") +
              ": " + (System.nanoTime() - myStartNanos) / 1_000_000 + " ms");
  }

  /** Records an event inside the span (e.g. why it was aborted): logged like the span when debug logging is on. */
  public void accept(@NotNull String event, @Nullable Object details) {
    if (!LOG.isDebugEnabled()) return;
    LOG.debug("[" + myCategory + "] " + myName.get() + ": " + event + (details != null ? " " + details : ""));
  }
}
