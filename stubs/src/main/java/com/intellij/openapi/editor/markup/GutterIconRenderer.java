// Stand-in for the host platform's GutterIconRenderer: what paints an icon in the editor's gutter for a highlighter.
package com.intellij.openapi.editor.markup;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
  public abstract Icon getIcon();
}
