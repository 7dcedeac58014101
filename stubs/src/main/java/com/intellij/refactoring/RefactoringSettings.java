// Stand-in for the host platform's RefactoringSettings: the options the refactoring dialogs remember.
package com.intellij.refactoring;

public class RefactoringSettings {
  private static final RefactoringSettings INSTANCE = new RefactoringSettings();

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_FILE;
  public boolean RENAME_SEARCH_FOR_TEXT_FOR_FILE;

  public static RefactoringSettings getInstance() {
    return INSTANCE;
  }

  public boolean MOVE_SEARCH_FOR_REFERENCES_FOR_FILE = true;
}
