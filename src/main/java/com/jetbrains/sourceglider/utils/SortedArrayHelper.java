/*
 * Provides static operations on arrays kept in ascending order: binary-search lookup and insertion
 * points, removal into a new array, in-place replacement that keeps the order, and merging two
 * sorted arrays without repeats. It also builds index permutations that sort an array or reorder
 * parallel arrays. The lookups rely on binary search, so each array passed to them must already be
 * sorted by compareTo, for example by sortAscending. getAscendingPermutation together with
 * applyPerm and applyInversePerm lets several arrays be sorted by the key order of one array and
 * then restored.
 */
package com.jetbrains.sourceglider.utils;

import com.intellij.util.ObjectUtils;
import com.jetbrains.sourceglider.ui.Messages;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SortedArrayHelper {
  /**
   * Returns the index of an equal element if there is one; otherwise it decodes the insertion
   * point from the negative result -(point)-1. For [10,20,30] and 25, the search yields -3, which
   * gives 2.
   */
  public static int getBestPosition(Comparable[] set, Comparable element) {
    int i = ObjectUtils.binarySearch(0, set.length, mid -> set[mid].compareTo(element));
    if (i >= 0) {
      return i;
    } else {
      return -i - 1;
    }
  }

  /**
   * Returns -1 rather than the encoded insertion point when no equal element exists, so callers
   * can test membership with a single comparison.
   */
  public static int getPosition(Comparable[] set, Comparable element) {
    int i = ObjectUtils.binarySearch(0, set.length, mid -> set[mid].compareTo(element));
    if (i < 0) {
      return -1;
    }
    return i;
  }

  public static boolean containsElement(Comparable[] set, Comparable element) {
    return getPosition(set, element) != -1;
  }

  /**
   * Builds a new array one element shorter, of the given component type, by copying the parts
   * before and after the found index; the input array itself is not modified.
   */
  public static Comparable[] deleteElement(Comparable[] set, Comparable element, Class type) {
    Comparable[] result = (Comparable[])Array.newInstance(type, set.length-1);
    int ind = getPosition(set, element);
    if (ind == -1) {
      throw new IllegalArgumentException(Messages.getString(SortedArrayHelper.class.getName() + "-0"));
    }
    System.arraycopy(set, 0, result, 0, ind);
    System.arraycopy(set, ind + 1, result, ind, set.length - ind - 1);
    return result;
  }

  /**
   * Moves the old element's slot to where newElement keeps the array sorted, shifts the elements
   * in between by one, and writes newElement into place; it returns false, with no change, if the
   * old element is absent. For example, [1,3,5,7] replacing 3 with 6 gives ind1=1 and ind2=3;
   * set[3]=7 is greater than 6, so 5 shifts left and 6 lands at index 2, giving [1,5,6,7].
   */
  public static boolean replaceElements(Comparable[] set, Comparable element, Comparable newElement) {
    int ind1 = getPosition(set, element);
    if (ind1 == -1) {
      return false;
    }
    int ind2 = getBestPosition(set, newElement);
    if (ind1 < ind2) {
      // ind2 may point past the end when the new element is greater than all others
      if (ind2 < set.length && set[ind2].compareTo(newElement) <= 0) {
        System.arraycopy(set, ind1 + 1, set, ind1, ind2 - ind1);
        set[ind2] = newElement;
      } else {
        System.arraycopy(set, ind1 + 1, set, ind1, ind2 - ind1 - 1);
        set[ind2 - 1] = newElement;
      }
    } else if (ind1 > ind2) {
      if (set[ind2].compareTo(newElement) >= 0) {
        System.arraycopy(set, ind2, set, ind2 + 1, ind1 - ind2);
        set[ind2] = newElement;
      } else {
        System.arraycopy(set, ind2 + 1, set, ind2 + 2, ind1 - ind2 - 1);
        set[ind2 + 1] = newElement;
      }
    } else {
      // The new element has the same insertion point as the old slot, so overwriting it keeps the
      // order.
      set[ind2] = newElement;
    }
    return true;
  }

  /**
   * Scans once for an inversion and calls Arrays.sort only when it finds one, so an already sorted
   * array is left as is after a linear-time check.
   */
  public static void sortAscending(Comparable[] array) {
    for(int i = 1; i < array.length;++i) {
      if (array[i-1].compareTo(array[i]) > 0) {
        Arrays.sort(array);
        return;
      }
    }
  }

  public static void sortAscending(Object[] array, final Comparator comparator) {
    for(int i = 1; i < array.length;++i) {
      if (comparator.compare(array[i-1], array[i]) > 0) {
        Arrays.sort(array, comparator);
        return;
      }
    }
  }

  /**
   * Returns indices ordered by the values they point to. For [30,10,20] the result is [1,2,0],
   * meaning index 1 holds the smallest value. The input array itself is not reordered.
   */
  public static int[] getAscendingPermutation(final Comparable[] array) {
    Integer[] permutation = new Integer[array.length];
    for(int i = 0; i < permutation.length; ++i) {
      permutation[i] = new Integer(i);
    }
    sortAscending(permutation, new Comparator() {
      public int compare(Object o1, Object o2) {
        int ind1 = (Integer)o1;
        int ind2 = (Integer)o2;
        return array[ind1].compareTo(array[ind2]);
      }
    });
    int[] result = new int[permutation.length];
    for(int i = 0; i < result.length; ++i) {
      result[i] = permutation[i];
    }
    return result;
  }

  /**
   * Sets array[i] to the old array[permutation[i]], reading from a copy so that writes don't
   * disturb later reads. With [30,10,20] and [1,2,0], the result is [10,20,30].
   */
  public static void applyPerm(Object[] array, int[] permutation) {
    Object[] tmp = array.clone();
    for(int i = 0; i < permutation.length; ++i) {
      array[i] = tmp[permutation[i]];
    } 
  }

  public static void applyPerm(int[] array, int[] permutation) {
    int[] tmp = array.clone();
    for(int i = 0; i < permutation.length; ++i) {
      array[i] = tmp[permutation[i]];
    } 
  }

  /**
   * Undoes applyPerm for the same permutation by writing each entry back to its source index, so
   * [10,20,30] with [1,2,0] returns to [30,10,20].
   */
  public static void applyInversePerm(int[] array, int[] permutation) {
    int[] tmp = array.clone();
    for(int i = 0; i < permutation.length; ++i) {
      array[permutation[i]] = tmp[i];
    } 
  }

  /**
   * Builds the identity permutation 0..size-1, which leaves an array unchanged under applyPerm.
   */
  public static int[] getIDPerm(int size) {
    int[] result = new int[size];
    for(int i = 0; i < size; ++i) {
      result[i] = i;
    }
    return result;
  }
  /**
   * Merges two ascending arrays into a new array of the given component type, dropping an element
   * when it equals the one added just before it. For example, [1,3] and [3,4] give [1,3,4], with
   * the second 3 skipped.
   */
  public static Comparable[] zipArrays(Comparable[] set1, Comparable[] set2, Class type) {

    ArrayList<Comparable> arrayList = new ArrayList<>(3);
    int ind1 = 0;
    int ind2 = 0;
    // sentinel that equals no real element, so the first element is always added
    Comparable last = new Comparable() {
      @Override
      public int compareTo(Object other) {
        return 0;
      }
    };
    while(ind1 < set1.length || ind2 < set2.length) {
      // Since && binds tighter than ||, this takes from set1 when set2 is used up or when set1's
      // element is strictly smaller. On ties, set2's element goes first, and the equal set1
      // element is then skipped when equals agrees with compareTo.
      if (ind2 == set2.length || ind1 < set1.length && set1[ind1].compareTo(set2[ind2]) < 0) {
        Comparable toAdd = set1[ind1];
        if (!last.equals(toAdd)) {
          arrayList.add(toAdd);
          last = toAdd;
        } 
        ++ind1;
      } else {
        Comparable toAdd = set2[ind2];
        if (!last.equals(toAdd)) {
          arrayList.add(toAdd);
          last = toAdd;
        } 
        ++ind2;
      }
    }
    Comparable[] result = (Comparable[])Array.newInstance(type, arrayList.size());
      for(int i = 0; i < result.length; ++i) {
        result[i] = arrayList.get(i);
      }
    return result;
  }
}
