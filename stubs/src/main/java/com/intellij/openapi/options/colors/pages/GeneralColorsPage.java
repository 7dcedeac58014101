// Stand-in for the host platform's GeneralColorsPage: the colour settings page of the general editor colours; its keys are registered by the running IDE, none here.
package com.intellij.openapi.options.colors.pages;

import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import org.jetbrains.annotations.NotNull;

public class GeneralColorsPage implements ColorSettingsPage {
  @Override
  public AttributesDescriptor @NotNull [] getAttributeDescriptors() {
    return new AttributesDescriptor[0];
  }
}
