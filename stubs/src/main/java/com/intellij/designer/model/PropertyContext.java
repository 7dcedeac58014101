// Stand-in for the host platform's UI designer PropertyContext: where a property is shown.
package com.intellij.designer.model;

public interface PropertyContext {
}
