// Stand-in for the host platform's ScrollType: how an editor scrolls to bring a place into view.
package com.intellij.openapi.editor;

public enum ScrollType {
  RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN
}
