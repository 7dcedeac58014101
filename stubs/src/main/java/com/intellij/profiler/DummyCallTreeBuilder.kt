// Stand-in for the host profiler's DummyCallTreeBuilder: sums weighted call stacks into a call tree per thread.
package com.intellij.profiler

import com.intellij.profiler.model.ThreadInfo

class DummyCallTreeBuilder<T> {
  /** A call and its callees; the weight is the total of the stacks that pass through it. */
  class Node<T>(val element: T?) {
    val children: MutableMap<T, Node<T>> = LinkedHashMap()
    var weight: Long = 0
  }

  /** The root of each thread's tree; the root holds no call. */
  val threads: MutableMap<ThreadInfo, Node<T>> = LinkedHashMap()

  /** Adds a stack given from its outermost call to the innermost. */
  @Synchronized
  fun addStack(thread: ThreadInfo, stack: List<T>, weight: Long) {
    var node = threads.getOrPut(thread) { Node(null) }
    node.weight += weight
    for (element in stack) {
      node = node.children.getOrPut(element) { Node(element) }
      node.weight += weight
    }
  }
}
