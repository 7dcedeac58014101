// Stand-in for the host platform's GeneratorPeerImpl: keeps the settings and component it is given.
package com.intellij.platform;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public class GeneratorPeerImpl<T> implements ProjectGeneratorPeer<T> {
  private final T settings;
  private final JComponent component;

  public GeneratorPeerImpl(@NotNull T settings, @NotNull JComponent component) {
    this.settings = settings;
    this.component = component;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return component;
  }

  @Override
  public @NotNull T getSettings() {
    return settings;
  }

  /** A peer without settings of its own: an empty panel and a plain settings object. */
  @SuppressWarnings("unchecked")
  public GeneratorPeerImpl() {
    this((T)new Object(), new javax.swing.JPanel());
  }
}
