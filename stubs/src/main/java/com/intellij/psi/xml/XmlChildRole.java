// Stand-in for the host platform's XmlChildRole: finders of the parts of an XML tag's syntax tree node.
package com.intellij.psi.xml;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlChildRole {
  /** With no syntax tree built here, a node has no closing tag to find. */
  public static final RoleFinder CLOSING_TAG_START_FINDER = node -> null;

  private XmlChildRole() {
  }

  public interface RoleFinder {
    @Nullable ASTNode findChild(@NotNull ASTNode parent);
  }
}
