// Stand-in for the host platform's PackageDependenciesNode: a node of the dependency-analysis tree.
package com.intellij.packageDependencies.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public class PackageDependenciesNode extends DefaultMutableTreeNode {
}
