// Stand-in for the host platform's HighlighterLayer: the layers highlighters are painted in, lower first.
package com.intellij.openapi.editor.markup;

public interface HighlighterLayer {
  int SYNTAX = 2000;
  int ERROR = 5000;
  int SELECTION = 6000;
}
