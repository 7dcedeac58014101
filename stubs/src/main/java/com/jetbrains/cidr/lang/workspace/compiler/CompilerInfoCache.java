// Stand-in for the C/C++ language engine's CompilerInfoCache: collects compiler info (predefined macros, header roots) per configuration; nothing is collected without the engine.
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;

public class CompilerInfoCache {
  public static class Message {
    public enum Type {ERROR, WARNING}

    public final @NotNull Type type;
    public final @NotNull String text;

    public Message(@NotNull Type type, @NotNull String text) {
      this.type = type;
      this.text = text;
    }

    public @NotNull Type getType() {
      return type;
    }

    public @NotNull String getText() {
      return text;
    }
  }

  public static class Session implements Disposable {
    private final ProgressIndicator myIndicator;

    public Session(@NotNull ProgressIndicator indicator) {
      myIndicator = indicator;
    }

    public void schedule(@NotNull String key, @NotNull OCResolveConfiguration.ModifiableModel configuration,
                         @NotNull CidrToolEnvironment environment, @NotNull String baseDir) {
    }

    public void waitForAll(@NotNull MultiMap<String, ?> messages) {
      myIndicator.checkCanceled();
    }

    @Override
    public void dispose() {
    }

    private int myExpectedJobsCount;

    public void setExpectedJobsCount(int count) {
      myExpectedJobsCount = count;
    }

    /** Collecting needs the engine's compiler runs; none are scheduled here. */
    public void schedule(int priority, @NotNull OCResolveConfiguration.ModifiableModel configuration,
                         @NotNull CidrToolEnvironment environment) {
    }
  }

  public @NotNull Session createSession(@NotNull ProgressIndicator indicator) {
    return new Session(indicator);
  }

  /**
   * The outcome of collecting the compiler info of one settings key: the info, or the error it failed with.
   */
  public static class Result {
    private final @NotNull CompilerSettingsKey key;
    private final @org.jetbrains.annotations.Nullable CompilerInfo info;
    private final @org.jetbrains.annotations.Nullable Throwable error;

    private Result(@NotNull CompilerSettingsKey key, @org.jetbrains.annotations.Nullable CompilerInfo info, @org.jetbrains.annotations.Nullable Throwable error) {
      this.key = key;
      this.info = info;
      this.error = error;
    }

    public static @NotNull Result create(@NotNull CompilerSettingsKey key, @NotNull CompilerInfo info) {
      return new Result(key, info, null);
    }

    public static @NotNull Result error(@NotNull CompilerSettingsKey key, @NotNull Throwable error) {
      return new Result(key, null, error);
    }

    public @NotNull CompilerSettingsKey getKey() {
      return key;
    }

    public @org.jetbrains.annotations.Nullable CompilerInfo getInfo() {
      return info;
    }

    public @org.jetbrains.annotations.Nullable Throwable getError() {
      return error;
    }
  }

  protected final Object myLock = new Object();
  protected final java.util.Map<CompilerSettingsKey, Result> myCache = createCacheMap();

  /** The map the collected results are kept in. */
  protected @NotNull java.util.Map<CompilerSettingsKey, Result> createCacheMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  /** Called after a result was added to the cache. */
  protected void cacheDidChange() {
  }

  public @NotNull Session createSession(@NotNull ProgressIndicator indicator,
                                        @NotNull com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner interner) {
    return new Session(indicator);
  }

  /** Hands the collected messages of the type, grouped under the title, to the consumer as (title, text). */
  public static void flushConsoleMessages(@NotNull String title, @NotNull Message.Type type, @NotNull MultiMap<String, ?> messages,
                                          @NotNull java.util.function.BiConsumer<String, String> consumer) {
    for (java.util.Map.Entry<String, ? extends java.util.Collection<?>> entry : messages.entrySet()) {
      for (Object each : entry.getValue()) {
        if (each instanceof Message message) {
          if (message.getType() == type) consumer.accept(title, entry.getKey() + ": " + message.getText());
        }
        else if (type == Message.Type.ERROR) {
          consumer.accept(title, entry.getKey() + ": " + each);
        }
      }
    }
  }
}
