// Stand-in for the host platform's ExtensionPointName: the extensions that the plugin descriptor
// registers under a name, created on first request.
package com.intellij.openapi.extensions;

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class ExtensionPointName<T> {
  private final String name;

  public ExtensionPointName(@NotNull String name) {
    this.name = name;
  }

  public static @NotNull <T> ExtensionPointName<T> create(@NotNull String name) {
    return new ExtensionPointName<>(name);
  }

  public @NotNull String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public @NotNull List<T> getExtensionList() {
    // A name no point is registered under is not an error here: it yields whatever descriptor
    // entries use that name, often none, whereas the platform throws.
    return (List<T>)ExtensionsAreaImpl.getInstance().getExtensions(name);
  }

  @SuppressWarnings("unchecked")
  public T @NotNull [] getExtensions() {
    List<T> list = getExtensionList();
    Class<?> type = elementType != null ? elementType : ExtensionsAreaImpl.getInstance().getExtensionType(name);
    return list.toArray((T[])Array.newInstance(type, 0));
  }

  public @NotNull Stream<T> extensions() {
    return getExtensionList().stream();
  }

  public boolean hasAnyExtensions() {
    return !getExtensionList().isEmpty();
  }

  public void forEachExtensionSafe(@NotNull Consumer<? super T> consumer) {
    for (T extension : getExtensionList()) {
      try {
        consumer.accept(extension);
      }
      catch (RuntimeException e) {
        com.intellij.openapi.diagnostic.Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
  }

  /**
   * Nothing the predicate throws is caught here, unlike the platform, which logs the exception and
   * moves on to the next extension.
   */
  public @Nullable T findFirstSafe(@NotNull Predicate<? super T> predicate) {
    for (T extension : getExtensionList()) {
      if (predicate.test(extension)) return extension;
    }
    return null;
  }

  public @Nullable <V extends T> V findExtension(@NotNull Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return instanceOf.cast(extension);
    }
    return null;
  }

  public @NotNull <V extends T> V findExtensionOrFail(@NotNull Class<V> instanceOf) {
    V extension = findExtension(instanceOf);
    if (extension == null) throw new IllegalArgumentException("could not find extension implementation " + instanceOf);
    return extension;
  }

  @Override
  public String toString() {
    return name;
  }

  /** The registered extensions, or an empty list when the descriptor declares no such extension point. */
  public @NotNull List<T> getExtensionsIfPointIsRegistered() {
    // Only points declared in the descriptor count as registered, so a host point gives an empty
    // list even when extensions are registered under it.
    if (!com.intellij.ide.plugins.PluginDescriptorLoader.loaded().extensionPoints().containsKey(name)) return List.of();
    return getExtensionList();
  }

  public @NotNull Iterable<T> getIterable() {
    return getExtensionList();
  }

  /** The extensions' type when the point is the host's (not declared in the descriptor), so getExtensions gives an array of it. */
  private @Nullable Class<T> elementType;

  public static @NotNull <T> ExtensionPointName<T> create(@NotNull String name, @NotNull Class<T> elementType) {
    ExtensionPointName<T> point = new ExtensionPointName<>(name);
    point.elementType = elementType;
    return point;
  }

  /** The first non-null result of [function] over the extensions, skipping those that throw. */
  public @Nullable <R> R computeSafeIfAny(@NotNull java.util.function.Function<? super T, ? extends R> function) {
    for (T extension : getExtensionList()) {
      try {
        R result = function.apply(extension);
        if (result != null) return result;
      }
      catch (RuntimeException e) {
        com.intellij.openapi.diagnostic.Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
    return null;
  }
}
