// Stand-in for the host platform's CompositeElement: a syntax tree node that holds child nodes.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps child nodes in an ArrayList, so sibling lookups scan by index; IntelliJ's CompositeElement
 * links children through sibling pointers instead.
 */
public class CompositeElement extends TreeElement {
  final List<TreeElement> myChildren = new ArrayList<>();

  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }

  @Override
  public void addChild(@NotNull ASTNode child, ASTNode anchorBefore) {
    TreeElement element = (TreeElement)child;
    int index = anchorBefore == null ? myChildren.size() : myChildren.indexOf(anchorBefore);
    myChildren.add(index < 0 ? myChildren.size() : index, element);
    element.myParent = this;
  }

  public TreeElement getFirstChildNode() {
    return myChildren.isEmpty() ? null : myChildren.get(0);
  }

  public TreeElement getLastChildNode() {
    return myChildren.isEmpty() ? null : myChildren.get(myChildren.size() - 1);
  }

  public List<TreeElement> getChildNodes() {
    return myChildren;
  }

  @Override
  public @NotNull String getText() {
    StringBuilder text = new StringBuilder();
    for (TreeElement child : myChildren) text.append(child.getText());
    return text.toString();
  }
}
