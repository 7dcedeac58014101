// Stand-in for the host platform's AbstractTreeBuilder: builds a Swing tree from a tree structure.
package com.intellij.ide.util.treeView;

public class AbstractTreeBuilder {
}
