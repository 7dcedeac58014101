// Stand-in for the host platform's XErrorValuePresentation: a debugger value shown as an error text.
package com.intellij.xdebugger.frame.presentation;

import org.jetbrains.annotations.NotNull;

public class XErrorValuePresentation extends XValuePresentation {
  private final String myError;

  public XErrorValuePresentation(@NotNull String error) {
    myError = error;
  }

  @Override
  public void renderValue(@NotNull XValueTextRenderer renderer) {
    renderer.renderError(myError);
  }
}
