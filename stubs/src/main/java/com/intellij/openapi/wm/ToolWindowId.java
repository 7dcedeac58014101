// Stand-in for the host platform's ToolWindowId: ids of the standard tool windows.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String BUILD = "Build";
  String RUN = "Run";
  String DEBUG = "Debug";
  String MESSAGES_WINDOW = "Messages";
  String PROJECT_VIEW = "Project";
}
