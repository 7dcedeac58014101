/*
 * Wraps a given list and passes each call on to it, first calling checkRead for reads or
 * checkWrite for changes. The check comes before the delegated call, so it runs even when the call
 * changes nothing, as when removing an absent element. Iterators, list iterators and sublists are
 * built on unmodifiable views, so no change can be made through them. Equality, hash code and text
 * come from the delegate with no check.
 */
package com.jetbrains.cidr.xcode;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * A list of the project model whose reads and writes are checked by the model's checker (read
 * access for reads, write access for changes); its iterators are read-only.
 */
public class RWAList<E> extends RWASupport implements List<E> {
  @NotNull private final List<E> myDelegate;

  /**
   * The list is kept, not copied: code still holding it can change it with no check, and such
   * changes show through this wrapper.
   */
  public RWAList(@NotNull List<E> delegate, @NotNull Checker checker) {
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
    return myDelegate.contains(o);
  }

  @NotNull
  @Override
  public Iterator<E> iterator() {
    checkRead();
    // The check runs once, when the iterator is made; later calls to next run none, and remove is
    // refused by the unmodifiable view.
    return Collections.unmodifiableList(myDelegate).iterator();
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
  public E get(int index) {
    checkRead();
    return myDelegate.get(index);
  }

  @Override
  public E set(int index, E element) {
    checkWrite();
    return myDelegate.set(index, element);
  }

  @Override
  public void add(int index, E element) {
    checkWrite();
    myDelegate.add(index, element);
  }

  @Override
  public E remove(int index) {
    checkWrite();
    return myDelegate.remove(index);
  }

  @Override
  public int indexOf(Object o) {
    checkRead();
    return myDelegate.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    checkRead();
    return myDelegate.lastIndexOf(o);
  }

  @NotNull
  @Override
  public ListIterator<E> listIterator() {
    checkRead();
    return Collections.unmodifiableList(myDelegate).listIterator();
  }

  @NotNull
  @Override
  public ListIterator<E> listIterator(int index) {
    checkRead();
    return Collections.unmodifiableList(myDelegate).listIterator(index);
  }

  @NotNull
  @Override
  public List<E> subList(int fromIndex, int toIndex) {
    checkRead();
    // A view, not a copy: it follows later changes to this list but refuses changes of its own,
    // which would otherwise skip checkWrite.
    return Collections.unmodifiableList(myDelegate.subList(fromIndex, toIndex));
  }

  @Override
  public boolean addAll(int index, @NotNull Collection<? extends E> c) {
    checkWrite();
    return myDelegate.addAll(index, c);
  }

  @Override
  public boolean equals(Object o) {
    // Self-comparison is answered at once; otherwise any List with the same elements in the same
    // order is equal, as the List contract asks, and hashCode agrees with that.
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
