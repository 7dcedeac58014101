/*
 * Combo box model that keeps its items in the Vector it shares with DefaultComboBoxModel, sorted
 * by comparator. Unless allowDuplicates is set, it rejects items that equalityFunction matches to
 * an existing one. Each addition re-sorts the items and fires a list event through update.
 */
package com.jetbrains.cidr.ui

import java.util.Vector
import javax.swing.DefaultComboBoxModel

open class SortedCollectionComboBoxModel<E> private constructor(
  val comparator: Comparator<E>,
  val equalityFunction: (E, E) -> Boolean,
  private val allowDuplicates: Boolean,
  private val vector: Vector<E>,
) : DefaultComboBoxModel<E>(vector), MutableComboBoxModelEx<E> {

  /**
   * When this is true, addAll can deduplicate with a HashSet instead of a linear contains check.
   */
  private val usesDefaultEquality = equalityFunction === defaultEquality<E>()

  @JvmOverloads
  constructor(
    comparator: Comparator<E>,
    equalityFunction: (E, E) -> Boolean = defaultEquality(),
    allowDuplicates: Boolean = false
  ) : this(comparator, equalityFunction, allowDuplicates, Vector())

  fun update(element: E? = null) {
    vector.sortWith(comparator)
    if (element != null) {
      // Finds this exact instance after sorting, so the added-interval event points at its new
      // row.
      val index = vector.indexOfLast { it === element }
      fireIntervalAdded(this, index, index)
    }
    else {
      // An index of -1 signals that the whole contents changed.
      fireContentsChanged(this, -1, -1)
    }
  }

  override fun add(element: E) {
    // TODO: vector.binarySearch()
    if (!allowDuplicates && contains(element)) return
    vector.add(element)
    vector.sortWith(comparator)
    update(element)
  }

  override fun addAll(elements: List<E>) {
    val originalSize = vector.size
    if (allowDuplicates) {
      vector.addAll(elements)
    }
    else if (usesDefaultEquality) {
      val known = HashSet(vector)
      for (element in elements) {
        // Nulls are always appended, and other elements are also deduplicated within the batch.
        if (element == null || known.add(element)) {
          vector.add(element)
        }
      }
    }
    else {
      elements.filterNotTo(vector) { contains(it) }
    }
    // No event is fired when nothing was added.
    if (vector.size == originalSize) return
    update()
  }

  override fun removeAll() {
    removeAllElements()
  }

  override fun contains(element: E?): Boolean {
    return element != null && vector.any { equalityFunction(it, element) }
  }
}
