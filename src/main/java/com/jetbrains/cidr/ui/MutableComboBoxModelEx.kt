/*
 * Adds list-style helpers to a mutable combo box model. Each helper is built on the model's own
 * add, remove, size and getElementAt calls.
 */
package com.jetbrains.cidr.ui

import javax.swing.MutableComboBoxModel

interface MutableComboBoxModelEx<E> : MutableComboBoxModel<E> {
  fun add(element: E) = addElement(element)
  fun addAll(elements: List<E>) { elements.forEach(::add) }
  fun remove(element: E?) = removeElement(element)
  /**
   * Clears the model by removing every element one at a time, last element first.
   */
  fun removeAll() = removeIf { true }
  fun removeIf(filter: (E) -> Boolean) {
    // walk backwards so that removals don't shift the indices still to be visited
    (0 until size).reversed()
      .forEach { i -> if (filter(get(i))) removeElementAt(i) }
  }
  /**
   * Elements are added after the removal finishes, so the model holds exactly the given list.
   */
  fun reset(elements: List<E>) {
    removeAll()
    addAll(elements)
  }
  operator fun get(index: Int) = getElementAt(index)
  /**
   * Matches with ==, that is equals, so a null element is found if the model contains a null.
   */
  operator fun contains(element: E?) = (0 until size).any { get(it) == element }
}
