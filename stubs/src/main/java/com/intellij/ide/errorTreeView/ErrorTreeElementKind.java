// Stand-in for the host platform's ErrorTreeElementKind: the kinds of messages in an error tree view.
package com.intellij.ide.errorTreeView;

import com.intellij.util.ui.MessageCategory;

public enum ErrorTreeElementKind {
  INFO, ERROR, WARNING, NOTE, GENERIC;

  public static ErrorTreeElementKind convertMessageFromCompilerErrorType(int type) {
    switch (type) {
      case MessageCategory.ERROR:
        return ERROR;
      case MessageCategory.WARNING:
        return WARNING;
      case MessageCategory.INFORMATION:
      case MessageCategory.STATISTICS:
        return INFO;
      case MessageCategory.NOTE:
        return NOTE;
      default:
        return GENERIC;
    }
  }
}
