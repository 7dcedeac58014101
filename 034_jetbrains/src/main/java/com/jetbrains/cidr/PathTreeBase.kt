package com.jetbrains.cidr

import com.intellij.openapi.vfs.VfsUtilCore

/**
 * A tree of file URLs, one node per path segment, each node holding the items added for its path.
 */
abstract class PathTreeBase<I, T : PathTreeBase<I, T>> {
  private val myItems = LinkedHashSet<I>()
  private val myChildren = LinkedHashMap<String, T>()

  protected abstract fun createNode(): T

  fun getItems(): Set<I> = myItems

  fun addItem(url: String, vararg items: I) {
    var node = this
    for (segment in VfsUtilCore.urlToPath(url).split('/').filter { it.isNotEmpty() }) {
      node = node.myChildren.getOrPut(segment) { createNode() }
    }
    node.myItems.addAll(items)
  }

  private fun addAllFrom(other: PathTreeBase<I, T>) {
    myItems.addAll(other.myItems)
    for ((segment, child) in other.myChildren) {
      myChildren.getOrPut(segment) { createNode() }.addAllFrom(child)
    }
  }

  /**
   * Walks the tree depth first. The root is visited with a null path, every other node with its URL; the children of a node are
   * walked only when [Visitor.visit] returns true. [Visitor.enter] and [Visitor.exit] are called around each node.
   */
  fun accept(visitor: Visitor<T>) {
    accept(visitor, null, "")
  }

  @Suppress("UNCHECKED_CAST")
  private fun accept(visitor: Visitor<T>, url: String?, path: String) {
    visitor.enter()
    try {
      if (visitor.visit(url, this as T)) {
        for ((segment, child) in myChildren) {
          val childPath = "$path/$segment"
          child.accept(visitor, VfsUtilCore.pathToUrl(childPath), childPath)
        }
      }
    }
    finally {
      visitor.exit()
    }
  }

  interface Visitor<T> {
    fun enter() {}

    /** @return whether to walk the children of [tree] */
    fun visit(path: String?, tree: T): Boolean

    fun exit() {}
  }

  companion object {
    /**
     * A new tree holding the items of all [trees], or null when there are none. With [copy] false the first tree is merged into in place.
     */
    @JvmStatic
    fun <I, T : PathTreeBase<I, T>> merge(trees: Collection<T>, copy: Boolean): T? {
      val first = trees.firstOrNull() ?: return null
      val result = if (copy) first.createNode().also { it.addAllFrom(first) } else first
      for (tree in trees.drop(1)) {
        result.addAllFrom(tree)
      }
      return result
    }
  }
}
