// Stand-in for the host platform's StatusBar: the bar at the bottom of a project frame.
package com.intellij.openapi.wm;

public interface StatusBar {
}
