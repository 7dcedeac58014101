// Stand-in for the host platform's ContainerUtil: the collection helpers the plug-ins call.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ContainerUtil {
  @SafeVarargs
  public static @NotNull @Unmodifiable <T> Set<T> immutableSet(T @NotNull ... elements) {
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
  }

  @SafeVarargs
  public static @NotNull <T> java.util.LinkedHashSet<T> newLinkedHashSet(T @NotNull ... elements) {
    return new java.util.LinkedHashSet<>(java.util.Arrays.asList(elements));
  }

  public static @NotNull <T> HashSet<T> newHashSet(T @NotNull ... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  public static @NotNull <T> java.util.List<T> filter(@NotNull java.util.Collection<? extends T> collection, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    return findAll(collection, condition);
  }

  public static @NotNull <T> java.util.List<T> findAll(@NotNull java.util.Collection<? extends T> collection, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    java.util.List<T> result = new java.util.ArrayList<>();
    for (T t : collection) {
      if (condition.value(t)) result.add(t);
    }
    return result;
  }

  public static <T> T getFirstItem(@org.jetbrains.annotations.Nullable java.util.Collection<? extends T> items, T defaultResult) {
    return items == null || items.isEmpty() ? defaultResult : items.iterator().next();
  }

  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> newConcurrentMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  public static <T> @org.jetbrains.annotations.Nullable T find(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : iterable) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  private ContainerUtil() {
  }
  public static <T> boolean exists(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    for (T t : array) {
      if (condition.test(t)) return true;
    }
    return false;
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) {
      if (condition.test(t)) return true;
    }
    return false;
  }
  public static @NotNull <T> List<T> emptyList() {
    return List.of();
  }
  public static @NotNull <T> List<T> createConcurrentList() {
    return new CopyOnWriteArrayList<>();
  }
  public static @NotNull <T> Set<T> newConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  public static @NotNull <T, V> Set<V> map2Set(T @NotNull [] array, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    Set<V> result = new HashSet<>();
    for (T t : array) result.add(mapper.fun(t));
    return result;
  }

  /** A concurrent map (the host's keeps keys and values weakly; this one holds them). */
  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentWeakKeyWeakValueMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  public static @NotNull <T> List<T> filter(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    List<T> result = new java.util.ArrayList<>();
    for (T t : array) if (condition.value(t)) result.add(t);
    return result;
  }

  public static <T> T getFirstItem(@org.jetbrains.annotations.Nullable List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  public static @NotNull <T, V> List<V> map(@NotNull java.util.Collection<? extends T> collection, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    List<V> result = new java.util.ArrayList<>(collection.size());
    for (T t : collection) result.add(mapping.fun(t));
    return result;
  }

  public static <T> void addIfNotNull(@NotNull java.util.Collection<? super T> result, @org.jetbrains.annotations.Nullable T element) {
    if (element != null) result.add(element);
  }

  public static <T, V> V @org.jetbrains.annotations.NotNull [] map2Array(@org.jetbrains.annotations.NotNull java.util.Collection<? extends T> collection,
                                                                         @org.jetbrains.annotations.NotNull Class<? super V> aClass,
                                                                         @org.jetbrains.annotations.NotNull java.util.function.Function<? super T, ? extends V> mapper) {
    @SuppressWarnings("unchecked") V[] result = (V[])java.lang.reflect.Array.newInstance(aClass, collection.size());
    int i = 0;
    for (T t : collection) result[i++] = mapper.apply(t);
    return result;
  }

  /** A concurrent map; the values are held strongly here, where the host drops collected ones. */
  public static <K, V> java.util.concurrent.@org.jetbrains.annotations.NotNull ConcurrentMap<K, V> createConcurrentWeakValueMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  @SafeVarargs
  public static @NotNull <T> Set<T> set(T @NotNull ... items) {
    return new HashSet<>(java.util.Arrays.asList(items));
  }

  public static @NotNull <T, V> List<V> map(T @NotNull [] array, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    return map(java.util.Arrays.asList(array), mapping);
  }

  public static boolean isEmpty(@org.jetbrains.annotations.Nullable java.util.Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmpty(@org.jetbrains.annotations.Nullable java.util.Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  public static <T> @org.jetbrains.annotations.Nullable T getFirstItem(@org.jetbrains.annotations.Nullable java.util.Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  public static <K, V> @org.jetbrains.annotations.NotNull java.util.Map<K, V> map2Map(@org.jetbrains.annotations.NotNull java.util.Collection<? extends com.intellij.openapi.util.Pair<? extends K, ? extends V>> pairs) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    for (com.intellij.openapi.util.Pair<? extends K, ? extends V> pair : pairs) result.put(pair.first, pair.second);
    return result;
  }

  /** A new list: the elements, then the list's. */
  @SafeVarargs
  public static <T> @org.jetbrains.annotations.NotNull List<T> prepend(@org.jetbrains.annotations.NotNull List<? extends T> list, T... values) {
    List<T> result = new java.util.ArrayList<>(java.util.Arrays.asList(values));
    result.addAll(list);
    return result;
  }

  public static @NotNull <T> List<T> unmodifiableOrEmptyList(@NotNull List<? extends T> original) {
    return original.isEmpty() ? java.util.Collections.emptyList() : java.util.Collections.unmodifiableList(original);
  }

  public static @NotNull <K, V> java.util.Map<K, V> unmodifiableOrEmptyMap(@NotNull java.util.Map<? extends K, ? extends V> original) {
    return original.isEmpty() ? java.util.Collections.emptyMap() : java.util.Collections.unmodifiableMap(original);
  }

  public static @NotNull <T, V> Set<V> map2Set(@NotNull java.util.Collection<? extends T> collection, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    Set<V> result = new HashSet<>();
    for (T t : collection) result.add(mapper.fun(t));
    return result;
  }

  /** The index of the last element meeting the condition, or -1. */
  public static <T> int lastIndexOf(@NotNull List<? extends T> list, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (condition.value(list.get(i))) return i;
    }
    return -1;
  }

  public static @NotNull <T> List<T> notNullize(@org.jetbrains.annotations.Nullable List<T> list) {
    return list == null ? java.util.Collections.emptyList() : list;
  }

  public static @NotNull <T, V> List<V> flatMap(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.util.Function<? super T, ? extends java.util.Collection<? extends V>> mapping) {
    List<V> result = new java.util.ArrayList<>();
    for (T each : iterable) {
      result.addAll(mapping.fun(each));
    }
    return result;
  }

  /** An unmodifiable view of the given list. */
  public static <T> @org.jetbrains.annotations.NotNull ImmutableList<T> immutableList(@org.jetbrains.annotations.NotNull java.util.List<? extends T> list) {
    return new ImmutableList<>(list);
  }

  /** Passes each element to the processor until it answers false; false when stopped. */
  public static <T> boolean process(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.util.Processor<? super T> processor) {
    for (T t : iterable) {
      if (!processor.process(t)) return false;
    }
    return true;
  }

  public static @NotNull <T> List<T> reverse(@NotNull List<? extends T> elements) {
    List<T> result = new java.util.ArrayList<>(elements);
    java.util.Collections.reverse(result);
    return result;
  }

  public static @NotNull <T> Set<T> union(@NotNull Set<? extends T> set, @NotNull Set<? extends T> set2) {
    Set<T> result = new java.util.LinkedHashSet<>(set);
    result.addAll(set2);
    return result;
  }

  @SafeVarargs
  public static <T> boolean removeAll(@NotNull java.util.Collection<T> collection, T @NotNull ... elements) {
    boolean modified = false;
    for (T element : elements) {
      while (collection.remove(element)) modified = true;
    }
    return modified;
  }

  /** A map of the given keys and values, taken in pairs. */
  public static @NotNull java.util.Map<String, String> stringMap(String @NotNull ... keyValues) {
    java.util.Map<String, String> result = new java.util.HashMap<>();
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      result.put(keyValues[i], keyValues[i + 1]);
    }
    return result;
  }

  public static <T> @org.jetbrains.annotations.Nullable T getLastItem(@org.jetbrains.annotations.Nullable java.util.List<? extends T> list) {
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }
  /** The keys whose values differ between the maps, with the value in each (null where a map lacks the key). */
  public static <K, V> @org.jetbrains.annotations.NotNull java.util.Map<K, com.intellij.openapi.util.Couple<V>> diff(
    @org.jetbrains.annotations.NotNull java.util.Map<K, V> map1, @org.jetbrains.annotations.NotNull java.util.Map<K, V> map2) {
    java.util.Map<K, com.intellij.openapi.util.Couple<V>> result = new java.util.LinkedHashMap<>();
    java.util.Set<K> keys = new java.util.LinkedHashSet<>(map1.keySet());
    keys.addAll(map2.keySet());
    for (K key : keys) {
      V v1 = map1.get(key);
      V v2 = map2.get(key);
      if (!java.util.Objects.equals(v1, v2)) result.put(key, com.intellij.openapi.util.Couple.of(v1, v2));
    }
    return result;
  }

  public static <T> boolean all(@org.jetbrains.annotations.Nullable java.util.Collection<? extends T> collection,
                                @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    if (collection == null) return true;
    for (T t : collection) {
      if (!condition.value(t)) return false;
    }
    return true;
  }
  public static @NotNull <T, V> List<V> map(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    List<V> result = new java.util.ArrayList<>();
    for (T t : iterable) result.add(mapping.fun(t));
    return result;
  }
  @SafeVarargs
  public static @NotNull <T> java.util.ArrayList<T> newArrayList(T @NotNull ... elements) {
    return new java.util.ArrayList<>(java.util.Arrays.asList(elements));
  }

  public static @NotNull <T> List<T> newUnmodifiableList(@NotNull List<? extends T> originalList) {
    return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(originalList));
  }

  public static <T> @org.jetbrains.annotations.Nullable T find(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : array) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  /**
   * This stub returns a plain ArrayList, whereas the platform returns a SmartList.
   */
  public static @NotNull <T> List<T> newSmartList() {
    return new java.util.ArrayList<>();
  }

  public static @NotNull <T> java.util.Set<T> createWeakSet() {
    return java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
  }

  public static <T> @NotNull List<T> subList(@NotNull List<T> list, int from) {
    return list.subList(from, list.size());
  }

  public static <T> void sort(@NotNull java.util.List<T> list, @NotNull java.util.Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  /** A sorted copy of the collection. */
  public static <T> @NotNull java.util.List<T> sorted(@NotNull java.util.Collection<? extends T> collection, @NotNull java.util.Comparator<? super T> comparator) {
    java.util.List<T> result = new java.util.ArrayList<>(collection);
    result.sort(comparator);
    return result;
  }

  @SafeVarargs
  public static <T> @NotNull java.util.List<T> immutableList(T @NotNull ... elements) {
    return java.util.List.of(elements);
  }

  public static <T, K, V> @NotNull java.util.Map<K, V> map2Map(@NotNull java.util.Collection<? extends T> collection,
                                                               @NotNull com.intellij.util.Function<? super T, ? extends com.intellij.openapi.util.Pair<? extends K, ? extends V>> mapper) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    for (T each : collection) {
      com.intellij.openapi.util.Pair<? extends K, ? extends V> pair = mapper.fun(each);
      result.put(pair.first, pair.second);
    }
    return result;
  }

  @SafeVarargs
  public static <T, A extends T> boolean addAll(@NotNull java.util.Collection<T> collection, A @NotNull ... elements) {
    return java.util.Collections.addAll(collection, elements);
  }

  @SafeVarargs
  public static <T> void addAllNotNull(@NotNull java.util.Collection<? super T> collection, T @NotNull ... elements) {
    for (T each : elements) if (each != null) collection.add(each);
  }

  public static <T> void addAllNotNull(@NotNull java.util.Collection<? super T> collection, @org.jetbrains.annotations.Nullable java.util.Collection<? extends T> elements) {
    if (elements == null) return;
    for (T each : elements) if (each != null) collection.add(each);
  }

  public static <T> @NotNull java.util.List<T> concat(@NotNull java.util.List<? extends T> list1, @NotNull java.util.List<? extends T> list2) {
    java.util.List<T> result = new java.util.ArrayList<>(list1.size() + list2.size());
    result.addAll(list1);
    result.addAll(list2);
    return result;
  }

  public static <T> @NotNull java.util.List<T> createMaybeSingletonList(@org.jetbrains.annotations.Nullable T element) {
    return element == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(element);
  }

  public static <K, V> @NotNull java.util.Map<K, V> createWeakMap() {
    return new java.util.WeakHashMap<>();
  }

  /**
   * In this stub, values are held strongly, whereas the platform's map holds its values softly.
   */
  public static <K, V> @NotNull java.util.Map<K, V> createWeakKeySoftValueMap() {
    return java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  }

  public static <T> @NotNull java.util.List<T> flatten(@NotNull java.util.Collection<? extends java.util.Collection<? extends T>> collections) {
    java.util.List<T> result = new java.util.ArrayList<>();
    for (java.util.Collection<? extends T> each : collections) result.addAll(each);
    return result;
  }

  public static <T, V> @NotNull java.util.List<V> mapNotNull(@NotNull java.util.Collection<? extends T> collection,
                                                             @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    java.util.List<V> result = new java.util.ArrayList<>();
    for (T each : collection) {
      V value = mapping.fun(each);
      if (value != null) result.add(value);
    }
    return result;
  }

  @SafeVarargs
  public static <K, V> @NotNull java.util.Map<K, V> newHashMap(@NotNull com.intellij.openapi.util.Pair<? extends K, ? extends V> first,
                                                               com.intellij.openapi.util.Pair<? extends K, ? extends V> @NotNull ... entries) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    result.put(first.first, first.second);
    for (com.intellij.openapi.util.Pair<? extends K, ? extends V> entry : entries) result.put(entry.first, entry.second);
    return result;
  }

  public static <K, V> @NotNull java.util.Map<K, V> newMapFromValues(@NotNull java.util.Iterator<? extends V> values,
                                                                     @NotNull Convertor<? super V, ? extends K> keyConvertor) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    while (values.hasNext()) {
      V value = values.next();
      result.put(keyConvertor.convert(value), value);
    }
    return result;
  }

  public static <T> void removeDuplicates(@NotNull java.util.Collection<T> collection) {
    java.util.Set<T> seen = new java.util.HashSet<>();
    collection.removeIf(each -> !seen.add(each));
  }

  @SafeVarargs
  public static <T> T @NotNull [] ar(T @NotNull ... elements) {
    return elements;
  }

  /** A concurrent map; the host lets its values go under memory pressure, here they are kept. */
  public static <K, V> @NotNull java.util.concurrent.ConcurrentMap<K, V> createConcurrentSoftMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  /** The item at the index, or the default when the index is outside the list. */
  public static <T> T getOrElse(@NotNull java.util.List<? extends T> list, int index, T defaultValue) {
    return index >= 0 && index < list.size() ? list.get(index) : defaultValue;
  }

  /** A thread-safe map from int keys to objects. */
  public static @NotNull <V> IntObjectMap<V> createConcurrentIntObjectMap() {
    java.util.concurrent.ConcurrentHashMap<Integer, V> map = new java.util.concurrent.ConcurrentHashMap<>();
    return new IntObjectMap<V>() {
      @Override
      public V put(int key, @NotNull V value) {
        return map.put(key, value);
      }

      @Override
      public V get(int key) {
        return map.get(key);
      }

      @Override
      public V remove(int key) {
        return map.remove(key);
      }

      @Override
      public void clear() {
        map.clear();
      }

      @Override
      public @NotNull java.util.Collection<V> values() {
        return map.values();
      }
    };
  }

  /** The items grouped by the key each one gives, in their order. */
  public static @NotNull <K, V> MultiMap<K, V> groupBy(@NotNull Iterable<? extends V> collection, @NotNull java.util.function.Function<? super V, ? extends K> grouper) {
    MultiMap<K, V> result = MultiMap.createLinked();
    for (V value : collection) {
      result.putValue(grouper.apply(value), value);
    }
    return result;
  }

  public static @NotNull <T> java.util.List<T> collect(@NotNull java.util.Iterator<? extends T> iterator) {
    java.util.List<T> result = new java.util.ArrayList<>();
    iterator.forEachRemaining(result::add);
    return result;
  }
}
