// Stand-in for the host platform's CachedValuesManager: keeps computed values on their holders until a dependency changes.
// Dependencies understood here: ModificationTracker instances and PsiModificationTracker.MODIFICATION_COUNT (the project's tracker).
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

public class CachedValuesManager {
  private final Project myProject;

  private CachedValuesManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull CachedValuesManager getManager(@NotNull Project project) {
    // Each call builds a new manager here, while the platform's manager is a single service per
    // project.
    return new CachedValuesManager(project);
  }

  public <T> @NotNull CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider, boolean trackValue) {
    return new CachedValue<T>() {
      private CachedValueProvider.Result<T> myResult;
      private long[] myStamps;

      @Override
      public synchronized T getValue() {
        if (!hasUpToDateValue()) {
          myResult = provider.compute();
          myStamps = stamps(myResult);
        }
        return myResult == null ? null : myResult.getValue();
      }

      @Override
      public synchronized boolean hasUpToDateValue() {
        return myResult != null && java.util.Arrays.equals(myStamps, stamps(myResult));
      }

      @Override
      public CachedValueProvider<T> getValueProvider() {
        return provider;
      }
    };
  }

  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull Key<CachedValue<T>> key,
                              @NotNull CachedValueProvider<T> provider, boolean trackValue) {
    CachedValue<T> value;
    synchronized (dataHolder) {
      value = dataHolder.getUserData(key);
      if (value == null) {
        value = createCachedValue(provider, trackValue);
        dataHolder.putUserData(key, value);
      }
    }
    return value.getValue();
  }

  private long[] stamps(CachedValueProvider.Result<?> result) {
    if (result == null) return new long[0];
    Object[] items = result.getDependencyItems();
    long[] stamps = new long[items.length];
    for (int i = 0; i < items.length; i++) {
      Object item = items[i];
      if (item == PsiModificationTracker.MODIFICATION_COUNT) item = PsiManager.getInstance(myProject).getModificationTracker();
      // A dependency that is neither a ModificationTracker nor MODIFICATION_COUNT gets a fixed
      // stamp of 0 here, so it never makes the value stale; the platform also tracks PSI elements,
      // virtual files and documents as dependencies.
      stamps[i] = item instanceof ModificationTracker ? ((ModificationTracker)item).getModificationCount() : 0;
    }
    return stamps;
  }

  private static final java.util.Map<Class<?>, Key<?>> ourProviderKeys = new java.util.concurrent.ConcurrentHashMap<>();

  /** The value cached on the holder for this kind of provider, computed again once its dependencies change. */
  @SuppressWarnings("unchecked")
  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull CachedValueProvider<T> provider) {
    Key<CachedValue<T>> key = (Key<CachedValue<T>>)ourProviderKeys.computeIfAbsent(provider.getClass(), c -> Key.create(c.getName()));
    return getCachedValue(dataHolder, key, provider, false);
  }

  /** The value cached on the element for this kind of provider, computed again once its dependencies change. */
  public static <T> T getCachedValue(@NotNull com.intellij.psi.PsiElement psi, @NotNull CachedValueProvider<T> provider) {
    return getManager(psi.getProject()).getCachedValue((UserDataHolder)psi, provider);
  }

  public static <T> T getCachedValue(@NotNull com.intellij.psi.PsiElement psi, @NotNull Key<CachedValue<T>> key,
                                     @NotNull CachedValueProvider<T> provider) {
    return getManager(psi.getProject()).getCachedValue(psi, key, provider, false);
  }

  /** The value cached on the holder under the key, computed from the parameter again once its dependencies change. */
  public <T, P> T getParameterizedCachedValue(@NotNull UserDataHolder dataHolder, @NotNull Key<ParameterizedCachedValue<T, P>> key,
                                              @NotNull ParameterizedCachedValueProvider<T, P> provider, boolean trackValue, P parameter) {
    ParameterizedCachedValue<T, P> value;
    synchronized (dataHolder) {
      value = dataHolder.getUserData(key);
      if (value == null) {
        value = new ParameterizedCachedValue<T, P>() {
          private CachedValueProvider.Result<T> myResult;
          private long[] myStamps;

          @Override
          public synchronized T getValue(P param) {
            if (!hasUpToDateValue()) {
              myResult = provider.compute(param);
              myStamps = stamps(myResult);
            }
            return myResult == null ? null : myResult.getValue();
          }

          @Override
          public synchronized boolean hasUpToDateValue() {
            return myResult != null && java.util.Arrays.equals(myStamps, stamps(myResult));
          }
        };
        dataHolder.putUserData(key, value);
      }
    }
    return value.getValue(parameter);
  }
}
