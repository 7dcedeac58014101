// Stand-in for the host platform's CodeStyleStatusBarWidget: the status bar widget of the code style; only its id is used.
package com.intellij.psi.codeStyle.statusbar;

public class CodeStyleStatusBarWidget {
  public static final String WIDGET_ID = CodeStyleStatusBarWidget.class.getName();
}
