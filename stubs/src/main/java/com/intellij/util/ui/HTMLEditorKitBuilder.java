// Stand-in for the host platform's HTMLEditorKitBuilder: the HTML editor kit of text panes.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.text.html.HTMLEditorKit;

public final class HTMLEditorKitBuilder {
  private HTMLEditorKitBuilder() {
  }

  public static @NotNull HTMLEditorKit simple() {
    return new HTMLEditorKit();
  }
}
