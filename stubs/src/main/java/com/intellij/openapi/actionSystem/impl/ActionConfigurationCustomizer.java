// Stand-in for the host platform's ActionConfigurationCustomizer: an extension that adjusts the
// registered actions once, when the action manager is set up.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public interface ActionConfigurationCustomizer {
  ExtensionPointName<ActionConfigurationCustomizer> EP_NAME = ExtensionPointName.create("com.intellij.actionConfigurationCustomizer");

  void customize(@NotNull ActionManager actionManager);
}
