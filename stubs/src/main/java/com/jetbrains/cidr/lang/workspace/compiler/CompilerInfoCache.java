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

    public void waitForAll(@NotNull MultiMap<String, Message> messages) {
      myIndicator.checkCanceled();
    }

    @Override
    public void dispose() {
    }
  }

  public @NotNull Session createSession(@NotNull ProgressIndicator indicator) {
    return new Session(indicator);
  }
}
