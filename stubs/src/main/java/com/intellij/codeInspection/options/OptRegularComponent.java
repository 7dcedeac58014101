// Stand-in for the host platform's OptRegularComponent: one control of an inspection's options pane.
package com.intellij.codeInspection.options;

public interface OptRegularComponent {
}
