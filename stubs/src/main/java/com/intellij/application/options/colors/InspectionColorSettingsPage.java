// Stand-in for the host platform's InspectionColorSettingsPage: marks a colour page whose keys inspections use.
package com.intellij.application.options.colors;

public interface InspectionColorSettingsPage {
}
