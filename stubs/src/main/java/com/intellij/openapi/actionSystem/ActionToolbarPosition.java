// Stand-in for the host platform's ActionToolbarPosition: where a toolbar sits beside its component.
package com.intellij.openapi.actionSystem;

public enum ActionToolbarPosition {TOP, BOTTOM, LEFT, RIGHT}
