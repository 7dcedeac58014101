// Stand-in for the host platform's DOM ConvertContext: where a converted value stands.
package com.intellij.util.xml;

public abstract class ConvertContext {

  public abstract DomElement getInvocationElement();

  public abstract com.intellij.openapi.project.Project getProject();
}
