/*
 * Wraps a given set, calling checkRead before each query and checkWrite before each change, then
 * passing the call on. The check runs even when the change does nothing, as when adding an element
 * already present, which returns false. The iterator comes from an unmodifiable view, so elements
 * cannot be removed through it, and it is checked only once, when made. Equality, hash code and
 * text come from the delegate with no check.
 */
package com.jetbrains.cidr.xcode;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A set of the project model whose reads and writes are checked by the model's checker (read
 * access for reads, write access for changes); its iterators are read-only.
 */
public class RWASet<E> extends RWASupport implements Set<E> {
  @NotNull private final Set<E> myDelegate;

  /**
   * The set is kept, not copied; changes made straight to it skip the checks.
   */
  public RWASet(@NotNull Set<E> delegate, @NotNull Checker checker) {
    super(checker);
    myDelegate = delegate;
  }

  @Override
  public int size() {
    checkRead();
    return myDelegate.size();
  }

  @Override
  public boolean isEmpty() {
    checkRead();
    return myDelegate.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    checkRead();
    // Membership follows the delegate's own rule, such as equals and hashCode for a hash set.
    return myDelegate.contains(o);
  }

  @NotNull
  @Override
  public Iterator<E> iterator() {
    checkRead();
    return Collections.unmodifiableSet(myDelegate).iterator();
  }

  @NotNull
  @Override
  public Object @NotNull [] toArray() {
    checkRead();
    return myDelegate.toArray();
  }

  @NotNull
  @Override
  public <T> T @NotNull [] toArray(@NotNull T @NotNull [] a) {
    checkRead();
    return myDelegate.toArray(a);
  }

  @Override
  public boolean add(E e) {
    checkWrite();
    return myDelegate.add(e);
  }

  @Override
  public boolean remove(Object o) {
    checkWrite();
    return myDelegate.remove(o);
  }

  @Override
  public boolean containsAll(@NotNull Collection<?> c) {
    checkRead();
    return myDelegate.containsAll(c);
  }

  @Override
  public boolean addAll(@NotNull Collection<? extends E> c) {
    checkWrite();
    return myDelegate.addAll(c);
  }

  @Override
  public boolean removeAll(@NotNull Collection<?> c) {
    checkWrite();
    return myDelegate.removeAll(c);
  }

  @Override
  public boolean retainAll(@NotNull Collection<?> c) {
    checkWrite();
    return myDelegate.retainAll(c);
  }

  @Override
  public void clear() {
    checkWrite();
    myDelegate.clear();
  }

  @Override
  public boolean equals(Object o) {
    // Equal to any Set with the same elements, as the Set contract asks.
    return o == this || myDelegate.equals(o);
  }

  @Override
  public int hashCode() {
    return myDelegate.hashCode();
  }

  @Override
  public String toString() {
    return myDelegate.toString();
  }
}
