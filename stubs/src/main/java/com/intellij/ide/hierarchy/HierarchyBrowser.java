// Stand-in for the host platform's HierarchyBrowser: the browser a hierarchy provider creates.
package com.intellij.ide.hierarchy;

public interface HierarchyBrowser {
}
