// Stand-in for the host platform's ContainerUtil: the collection helpers the plug-ins call.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ContainerUtil {
  @SafeVarargs
  public static @NotNull @Unmodifiable <T> Set<T> immutableSet(T @NotNull ... elements) {
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
  }

  @SafeVarargs
  public static @NotNull <T> HashSet<T> newHashSet(T @NotNull ... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }
}
