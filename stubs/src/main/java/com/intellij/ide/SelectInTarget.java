// Stand-in for the host platform's SelectInTarget: a view that can show the element being edited.
package com.intellij.ide;

public interface SelectInTarget {
}
