/*
 * Common Swing tree-node base for package rows and sections, adding no members.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class PackageTableTreeNode extends DefaultMutableTreeNode {
}
