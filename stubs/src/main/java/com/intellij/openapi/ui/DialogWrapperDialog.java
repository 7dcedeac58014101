// Stand-in for the host platform's DialogWrapperDialog: the window of a DialogWrapper, which knows its wrapper.
package com.intellij.openapi.ui;

public interface DialogWrapperDialog {
  DialogWrapper getDialogWrapper();
}
