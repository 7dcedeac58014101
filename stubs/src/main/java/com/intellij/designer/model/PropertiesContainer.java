// Stand-in for the host platform's UI designer PropertiesContainer: an object whose properties a property table shows.
package com.intellij.designer.model;

import java.util.List;

public abstract class PropertiesContainer<P extends Property> {
  public abstract List<P> getProperties();
}
