// Stand-in for the host platform's DisplayPriority: where a settings page is listed.
package com.intellij.psi.codeStyle;

public enum DisplayPriority {
  KEY_LANGUAGE_SETTINGS,
  LANGUAGE_SETTINGS,
  CODE_SETTINGS,
  COMMON_SETTINGS,
  OTHER_SETTINGS
}
