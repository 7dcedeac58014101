package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/**
 * What the clangd server holds for a url, as far as the IDE knows: dropped when the server restarts.
 */
public final class ClangFileRemoteProperties {
  private ClangFileRemoteProperties() {
  }

  public static final Property<Integer> REMOTE_VERSION = new Property<>("RemoteVersion", () -> 0);
  public static final Property<Boolean> REMOTE_IS_OPENED = new Property<>("RemoteIsOpened", () -> false);
  public static final Property<Boolean> REMOTE_IS_SAVED = new Property<>("RemoteIsSaved", () -> true);
  public static final Property<ClangFile.Operation> REMOTE_OPERATION = new Property<>("RemoteOperation", null);
  public static final Property<String> REMOTE_CONTENT = new Property<>("RemoteContent", null);
  public static final Property<String> REMOTE_MACRO_DEFINITIONS = new Property<>("RemoteMacroDefinitions", null);
  public static final Property<ClionReparseTextDocumentParams> REMOTE_COMPILATION_COMMAND = new Property<>("RemoteCompilationCommand", null);

  public static final class Property<T> extends ClangFileSharedData.Key<T> {
    private Property(@NotNull String name, @Nullable Supplier<T> defaultValue) {
      super(name, true, defaultValue);
    }

    public T getValue(@NotNull ClangFileSharedData data) {
      return data.get(this);
    }

    /**
     * Reads through the given modifier, or takes the registry's lock when there is none; the
     * default value when the url is not registered.
     */
    public T getValue(@NotNull ClangFilesRegistry registry, @NotNull String url, @Nullable ClangFilesRegistry.RegistryModifier modifier) {
      if (modifier != null) {
        return getValue(modifier, url);
      }
      return registry.apply(m -> getValue(m, url));
    }

    private T getValue(@NotNull ClangFilesRegistry.RegistryModifier modifier, @NotNull String url) {
      ClangFileSharedData data = modifier.getSharedData(url);
      return data != null ? data.get(this) : createDefaultValue();
    }
  }
}
