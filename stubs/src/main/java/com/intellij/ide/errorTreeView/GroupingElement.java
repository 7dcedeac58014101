// Stand-in for the host platform's GroupingElement: an error tree node grouping the messages of one file.
package com.intellij.ide.errorTreeView;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupingElement extends ErrorTreeElement {
  private final String myName;
  private final Object myData;
  private final VirtualFile myFile;

  public GroupingElement(@NotNull String name, @Nullable Object data, @Nullable VirtualFile file) {
    super(ErrorTreeElementKind.GENERIC);
    myName = name;
    myData = data;
    myFile = file;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable VirtualFile getFile() {
    return myFile;
  }

  @Override
  public String @NotNull [] getText() {
    return new String[]{myName};
  }

  @Override
  public Object getData() {
    return myData;
  }

  @Override
  public String getExportTextPrefix() {
    return "";
  }
}
