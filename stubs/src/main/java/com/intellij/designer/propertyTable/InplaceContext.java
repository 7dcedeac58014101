// Stand-in for the host platform's UI designer InplaceContext: how an in-place edit was started.
package com.intellij.designer.propertyTable;

public class InplaceContext {
}
