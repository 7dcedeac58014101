// Stand-in for the terminal plug-in's TerminalTabState: the saved state of one terminal tab.
package org.jetbrains.plugins.terminal;

public class TerminalTabState {
  public String myTabName;
  public String myWorkingDirectory;
}
