// Stand-in for the host platform's NavigatableMessageElement: an error tree message that leads to a place in the code.
package com.intellij.ide.errorTreeView;

import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigatableMessageElement extends ErrorTreeElement {
  private final GroupingElement myParent;
  private final String[] myMessage;
  private final Navigatable myNavigatable;
  private final String myExportText;
  private final String myRendererTextPrefix;

  public NavigatableMessageElement(@NotNull ErrorTreeElementKind kind,
                                   @Nullable GroupingElement parent,
                                   String @NotNull [] message,
                                   @NotNull Navigatable navigatable,
                                   String exportText,
                                   String rendererTextPrefix) {
    super(kind);
    myParent = parent;
    myMessage = message;
    myNavigatable = navigatable;
    myExportText = exportText;
    myRendererTextPrefix = rendererTextPrefix;
  }

  public @Nullable GroupingElement getParent() {
    return myParent;
  }

  public @NotNull Navigatable getNavigatable() {
    return myNavigatable;
  }

  @Override
  public String @NotNull [] getText() {
    return myMessage;
  }

  @Override
  public Object getData() {
    return myParent == null ? null : myParent.getData();
  }

  @Override
  public String getExportTextPrefix() {
    return myExportText;
  }

  public String getRendererTextPrefix() {
    return myRendererTextPrefix;
  }
}
