// Stand-in for the host platform's VFilePropertyChangeEvent: a property of a file changed, e.g. its
// name (a rename).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFilePropertyChangeEvent extends VFileEvent {
  public static final String PROP_NAME = "name";

  private final VirtualFile file;
  private final String propertyName;
  private final Object oldValue;
  private final Object newValue;

  /**
   * Unlike the platform, which checks that the old and new values fit the property, this stub
   * takes any values.
   */
  public VFilePropertyChangeEvent(Object requestor, @NotNull VirtualFile file, @NotNull String propertyName, Object oldValue, Object newValue) {
    super(requestor);
    this.file = file;
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return file;
  }

  public @NotNull String getPropertyName() {
    return propertyName;
  }

  public boolean isRename() {
    return PROP_NAME.equals(propertyName);
  }

  public @NotNull String getOldPath() {
    VirtualFile parent = file.getParent();
    return isRename() && parent != null ? parent.getPath() + "/" + oldValue : file.getPath();
  }

  public @NotNull String getNewPath() {
    VirtualFile parent = file.getParent();
    return isRename() && parent != null ? parent.getPath() + "/" + newValue : file.getPath();
  }

  @Override
  public @NotNull String getPath() {
    return getNewPath();
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
