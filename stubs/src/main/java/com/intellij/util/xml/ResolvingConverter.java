// Stand-in for the host platform's ResolvingConverter: a DOM converter that also offers completion variants.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class ResolvingConverter<T> extends Converter<T> {
  public abstract @NotNull Collection<? extends T> getVariants(ConvertContext context);
}
