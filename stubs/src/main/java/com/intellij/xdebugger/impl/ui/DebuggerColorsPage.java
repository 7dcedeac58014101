// Stand-in for the host platform's DebuggerColorsPage: the colour settings page of the debugger colours; its keys are registered by the running IDE, none here.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import org.jetbrains.annotations.NotNull;

public class DebuggerColorsPage implements ColorSettingsPage {
  @Override
  public AttributesDescriptor @NotNull [] getAttributeDescriptors() {
    return new AttributesDescriptor[0];
  }
}
