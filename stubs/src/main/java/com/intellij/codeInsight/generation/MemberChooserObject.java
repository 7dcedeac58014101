// Stand-in for the host platform's MemberChooserObject: one entry of a member chooser tree.
package com.intellij.codeInsight.generation;

import org.jetbrains.annotations.NotNull;

public interface MemberChooserObject {
  @NotNull String getText();
}
