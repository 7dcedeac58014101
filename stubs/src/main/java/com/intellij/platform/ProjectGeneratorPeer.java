// Stand-in for the host platform's ProjectGeneratorPeer: the settings a generator's wizard page edits.
package com.intellij.platform;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface ProjectGeneratorPeer<T> {
  @NotNull JComponent getComponent();

  @NotNull T getSettings();
}
