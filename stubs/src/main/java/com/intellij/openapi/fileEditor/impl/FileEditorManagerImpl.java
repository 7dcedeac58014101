// Stand-in for the host platform's FileEditorManagerImpl: the keys it reads from the files it opens and closes.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.util.Key;

public final class FileEditorManagerImpl {
  /** Set on a file that is closed only to be opened again at once. */
  public static final Key<Boolean> CLOSING_TO_REOPEN = Key.create("CLOSING_TO_REOPEN");

  private FileEditorManagerImpl() {
  }
}
