// Stand-in for the host platform's SettingsSavingComponent: a component asked to save its own files when settings are saved.
package com.intellij.openapi.components;

public interface SettingsSavingComponent {
  void save();
}
