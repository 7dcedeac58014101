// Stand-in for the host platform's MutableErrorTreeView: an error tree view messages can be added to.
package com.intellij.util.ui;

public interface MutableErrorTreeView {
}
