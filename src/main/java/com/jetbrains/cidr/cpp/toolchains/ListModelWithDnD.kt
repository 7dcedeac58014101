package com.jetbrains.cidr.cpp.toolchains

import javax.swing.AbstractListModel

/**
 * A list model whose items can be moved (dragged) within the list; it tells its listeners of
 * every change.
 */
open class ListModelWithDnD<T> : AbstractListModel<T>() {
  private val myItems = ArrayList<T>()

  val items: List<T>
    get() = ArrayList(myItems)

  override fun getSize(): Int = myItems.size

  override fun getElementAt(index: Int): T = myItems[index]

  fun getElementIndex(item: T): Int = myItems.indexOf(item)

  fun add(item: T) {
    myItems.add(item)
    fireIntervalAdded(this, myItems.size - 1, myItems.size - 1)
  }

  /** Removes the items from [from] to [to], both included. */
  fun removeRange(from: Int, to: Int) {
    if (from > to) return
    myItems.subList(from, to + 1).clear()
    fireIntervalRemoved(this, from, to)
  }

  fun contentsChanged(item: T) {
    val index = myItems.indexOf(item)
    if (index >= 0) fireContentsChanged(this, index, index)
  }

  /** Moves the item at [from] to [to]. */
  fun move(from: Int, to: Int) {
    if (from == to) return
    myItems.add(to, myItems.removeAt(from))
    fireContentsChanged(this, minOf(from, to), maxOf(from, to))
  }
}
