/*
 * Shrinks a trace tree bottom-up by folding chains of single-child nodes into one node, joining
 * their names. Progress is reported as a share of the given part, and the work stops early on
 * cancellation.
 */
package com.jetbrains.cidr.cpp.profiling.eventtrace.utils

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

/**
 * An empty side returns the other side unchanged, so ("", "b") gives "b" while ("a", "b") gives "a
 * |&| b".
 */
private fun connect(name1: String, name2: String): String {
    if (name1.isEmpty()) {
        return name2
    }
    if (name2.isEmpty()) {
        return name1
    }
    return "$name1 |&| $name2"
}

fun compressRelaxTree(
        v: DefaultMutableTreeNode,
        it: ProgressIndicator?, part: Double = 1.0 / 3
): Boolean {
    if (it?.isCanceled == true) return false
    // The part is split between the children and this node. With part 1/3 and 2 children, each
    // share is 1/9.
    val onePart = part / (1 + v.childCount)
    for (ccs in v.children()) {
        if ((ccs as TreeNode).isLeaf) continue
        val isEnded = compressRelaxTree((ccs as DefaultMutableTreeNode), it, onePart)
        // Cancellation propagates upward as false, which leaves the tree only partly compressed.
        if (!isEnded) {
            return false
        }
    }
    // Collapse a node with a single child into that child's content
    if (v.childCount == 1) {
        val child = v.firstChild as DefaultMutableTreeNode
        // A String child is dropped, and its children move up to v. The first of them gets the
        // child's name prefixed.
        if (child.userObject is String) {
            val name = child.userObject as String
            val childs = child.children().toList().map { node -> node as DefaultMutableTreeNode }
            v.removeAllChildren()
            childs.forEachIndexed { i, chi ->
                if (i == 0) {
                    if (chi.userObject is String) {
                        chi.userObject = connect(name, chi.userObject as String)
                    }
                    if (chi.userObject is TraceEventLineIntervalList) {
                        (chi.userObject as TraceEventLineIntervalList).name = connect(name, (chi.userObject as TraceEventLineIntervalList).name)
                    }
                }
                v.add(chi)
            }
        } else if (child.userObject is TraceEventLineIntervalList) {
            val lst = child.userObject as TraceEventLineIntervalList
            // v's user object must be a String here. v takes over the interval list under the
            // combined name.
            val usName = v.userObject as String
            lst.name = connect(usName, lst.name)
            v.setUserObject(lst)
            v.removeAllChildren()
        }
    }
    if (it != null) {
        // This node's own share is added only after all its children have finished.
        it.fraction = it.fraction + onePart;
    }
    return true
}
