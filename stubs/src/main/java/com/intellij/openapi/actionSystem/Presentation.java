// Stand-in for the host platform's Presentation: how an action shows, and whether it is enabled.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

public class Presentation implements Cloneable {
  private Supplier<String> text = () -> null;
  private Supplier<String> description = () -> null;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;

  public Presentation() {
  }

  public Presentation(@Nullable String text) {
    setText(text);
  }

  public String getText() {
    return text.get();
  }

  public void setText(@Nullable String text) {
    // This stub keeps the text as given, while the platform's one-argument setText treats an
    // underscore or ampersand as a mnemonic marker and strips it.
    this.text = () -> text;
  }

  public void setText(@Nullable Supplier<String> text) {
    this.text = text == null ? () -> null : text;
  }

  public @Nullable String getDescription() {
    return description.get();
  }

  public void setDescription(@Nullable String description) {
    this.description = () -> description;
  }

  public void setDescription(@Nullable Supplier<String> description) {
    this.description = description == null ? () -> null : description;
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  private @Nullable Icon myHoveredIcon;

  public @Nullable Icon getHoveredIcon() {
    return myHoveredIcon;
  }

  public void setHoveredIcon(@Nullable Icon icon) {
    myHoveredIcon = icon;
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEnabledAndVisible() {
    return enabled && visible;
  }

  public void setEnabledAndVisible(boolean value) {
    enabled = value;
    visible = value;
  }

  @Override
  public Presentation clone() {
    try {
      return (Presentation)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setText(@Nullable String text, boolean mayContainMnemonic) {
    // This stub ignores the flag, while the platform strips a mnemonic marker when it is true.
    setText(text);
  }

  private final java.util.Map<com.intellij.openapi.util.Key<?>, Object> clientProperties = new java.util.concurrent.ConcurrentHashMap<>();

  public <T> void putClientProperty(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key, @org.jetbrains.annotations.Nullable T value) {
    if (value == null) clientProperties.remove(key);
    else clientProperties.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> @org.jetbrains.annotations.Nullable T getClientProperty(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)clientProperties.get(key);
  }

  private KeepPopupOnPerform keepPopupOnPerform = KeepPopupOnPerform.Never;

  public KeepPopupOnPerform getKeepPopupOnPerform() {
    return keepPopupOnPerform;
  }

  public void setKeepPopupOnPerform(KeepPopupOnPerform value) {
    keepPopupOnPerform = value;
  }

  public static final java.util.function.Supplier<String> NULL_STRING = () -> null;

  private boolean hideGroupIfEmpty;

  public boolean isHideGroupIfEmpty() {
    return hideGroupIfEmpty;
  }

  public void setHideGroupIfEmpty(boolean hideGroupIfEmpty) {
    this.hideGroupIfEmpty = hideGroupIfEmpty;
  }

  private @org.jetbrains.annotations.Nullable javax.swing.Icon mySelectedIcon;

  /** The icon shown while the action is selected. */
  public void setSelectedIcon(@org.jetbrains.annotations.Nullable javax.swing.Icon icon) {
    mySelectedIcon = icon;
  }
}
