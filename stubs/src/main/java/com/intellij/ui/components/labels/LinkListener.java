// Stand-in for the host platform's LinkListener: called when a link label is clicked.
package com.intellij.ui.components.labels;

public interface LinkListener<T> {
  void linkSelected(LinkLabel<T> aSource, T aLinkData);
}
