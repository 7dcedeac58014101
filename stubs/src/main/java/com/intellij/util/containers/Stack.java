// Stand-in for the host platform's Stack: an ArrayList used as a stack, iterated bottom first.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.EmptyStackException;

public class Stack<T> extends ArrayList<T> {
  public void push(T t) {
    add(t);
  }

  public T pop() {
    if (isEmpty()) throw new EmptyStackException();
    return remove(size() - 1);
  }

  public T peek() {
    if (isEmpty()) throw new EmptyStackException();
    return get(size() - 1);
  }

  public boolean empty() {
    return isEmpty();
  }

  /** The top element taken off, or null when the stack is empty. */
  public T tryPop() {
    return isEmpty() ? null : pop();
  }
}
