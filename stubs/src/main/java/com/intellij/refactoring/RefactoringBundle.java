// Stand-in for the host platform's RefactoringBundle: messages of messages/RefactoringBundle.properties.
package com.intellij.refactoring;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class RefactoringBundle extends DynamicBundle {
  private static final RefactoringBundle INSTANCE = new RefactoringBundle();

  private RefactoringBundle() {
    super(RefactoringBundle.class, "messages.RefactoringBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
