// Stand-in for the host platform's VirtualFilePropertyEvent: a property (name, writability...) of a file changed.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;

  /**
   * Unlike the platform, which checks that the values fit the property, this stub takes any
   * values.
   */
  public VirtualFilePropertyEvent(@Nullable Object requestor, @NotNull VirtualFile file, @NotNull String propertyName,
                                  @Nullable Object oldValue, @Nullable Object newValue) {
    super(requestor, file, file.getParent());
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public @NotNull String getPropertyName() {
    return myPropertyName;
  }

  public @Nullable Object getOldValue() {
    return myOldValue;
  }

  public @Nullable Object getNewValue() {
    return myNewValue;
  }
}
