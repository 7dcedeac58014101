package com.jetbrains.cidr.cpp.profiling.tree

import javax.swing.tree.DefaultMutableTreeNode

/** A node of a memory profile tree: an error, one of its parts, or a frame. */
class MemoryProfileTreeNode(userObject: Any) : DefaultMutableTreeNode(userObject)
