// Stand-in for the host platform's ExternalSystemSettingsControlCustomizer: which standard controls a linked project's settings block hides.
package com.intellij.openapi.externalSystem.service.settings;

public class ExternalSystemSettingsControlCustomizer {
  private final boolean myUseAutoImportBoxHidden;

  public ExternalSystemSettingsControlCustomizer(boolean hideUseAutoImportBox) {
    myUseAutoImportBoxHidden = hideUseAutoImportBox;
  }

  public boolean isUseAutoImportBoxHidden() {
    return myUseAutoImportBoxHidden;
  }
}
