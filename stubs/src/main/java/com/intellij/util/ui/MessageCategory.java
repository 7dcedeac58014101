// Stand-in for the host platform's MessageCategory: the integer categories of compiler/build messages.
package com.intellij.util.ui;

public interface MessageCategory {
  int ERROR = 1;
  int WARNING = 2;
  int INFORMATION = 3;
  int STATISTICS = 4;
  int SIMPLE = 5;
  int NOTE = 6;
}
