// Stand-in for the host platform's AbstractDomChildrenDescription: the description of a DOM element's children.
package com.intellij.util.xml.reflect;

public interface AbstractDomChildrenDescription {
}
