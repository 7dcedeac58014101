package com.jetbrains.cidr.radler.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * The C++ code style options the engine's formatter reads, each shown on the tabs its {@link RadSettingEntry} or
 * {@link RadEnumSettingEntry} annotations name; a nested class is a choice type whose static values and presentations
 * go together by index. No part names the options themselves, so none are declared here.
 */
public class RadCodeStyleSettings extends CustomCodeStyleSettings {
  public RadCodeStyleSettings(CodeStyleSettings container) {
    super("RadCodeStyleSettings", container);
  }
}
