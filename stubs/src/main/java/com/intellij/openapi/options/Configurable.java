// Stand-in for the host platform's Configurable: a settings page.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * Unlike the platform's Configurable, this one does not extend UnnamedConfigurable.
 */
public interface Configurable {
  String getDisplayName();

  default @Nullable String getHelpTopic() {
    return null;
  }

  @Nullable JComponent createComponent();

  default @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  default void disposeUIResources() {
  }

  interface NoScroll {
  }
}
