// Stand-in for the host platform's JsonPsiChangeUtils: edits of comma-separated JSON lists.
package com.intellij.json.psi;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public final class JsonPsiChangeUtils {
  private JsonPsiChangeUtils() {
  }

  /** Removes the node and its separating comma from the parent; there are no JSON trees here to edit. */
  public static void removeCommaSeparatedFromList(@NotNull ASTNode myNode, @NotNull ASTNode parent) {
    throw new UnsupportedOperationException("No JSON syntax tree to remove " + myNode + " from");
  }
}
