// Stand-in for the host platform's RegistryValue: one internal option, kept as text.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String key;
  private volatile String value;

  RegistryValue(@NotNull String key) {
    this.key = key;
  }

  public @NotNull String getKey() {
    return key;
  }

  public int asInteger() {
    return value == null ? 0 : Integer.parseInt(value);
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(value);
  }

  public void setValue(int value) {
    this.value = String.valueOf(value);
    fireValueChanged();
  }

  public void setValue(boolean value) {
    this.value = String.valueOf(value);
    fireValueChanged();
  }

  public void setValue(@NotNull String value) {
    this.value = value;
    fireValueChanged();
  }

  /** Sets the text until [parentDisposable] is disposed, then puts the earlier one back. */
  public void setValue(@NotNull String value, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    String old = this.value;
    setValue(value);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> {
      this.value = old;
      fireValueChanged();
    });
  }

  /** The text kept; while nothing is set, the system property of the key's name (as Registry.is reads it), else empty. */
  public @NotNull String asString() {
    return value == null ? System.getProperty(key, "") : value;
  }

  private final java.util.List<RegistryValueListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The listener is told of each later change until the parent is disposed. */
  public void addListener(@NotNull RegistryValueListener listener, @NotNull com.intellij.openapi.Disposable parent) {
    listeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parent, () -> listeners.remove(listener));
  }

  private void fireValueChanged() {
    for (RegistryValueListener listener : listeners) {
      listener.afterValueChanged(this);
    }
  }

  /** Whether a value was set on the option; unset options keep their default. */
  public boolean isChangedFromDefault() {
    return value != null;
  }
}
