// Stand-in for the host platform's MacOtherAction: marks a dialog action that is placed apart from OK and Cancel.
package com.intellij.openapi.actionSystem;

public interface MacOtherAction {
}
