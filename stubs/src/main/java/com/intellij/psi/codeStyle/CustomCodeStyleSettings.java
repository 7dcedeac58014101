// Stand-in for the host platform's CustomCodeStyleSettings: a language's own code style options, kept in a container.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

public abstract class CustomCodeStyleSettings {
  private final String myTagName;
  private final CodeStyleSettings myContainer;

  protected CustomCodeStyleSettings(@NotNull String tagName, CodeStyleSettings container) {
    myTagName = tagName;
    myContainer = container;
  }

  public @NotNull String getTagName() {
    return myTagName;
  }

  public CodeStyleSettings getContainer() {
    return myContainer;
  }
  /** Reads the public int, boolean and String fields back from the options under this settings' tag. */
  public void readExternal(@NotNull org.jdom.Element parentElement) {
    org.jdom.Element element = parentElement.getChild(myTagName);
    if (element == null) return;
    for (Object child : element.getChildren("option")) {
      org.jdom.Element option = (org.jdom.Element)child;
      try {
        java.lang.reflect.Field field = getClass().getField(option.getAttributeValue("name"));
        String value = option.getAttributeValue("value");
        Class<?> type = field.getType();
        field.set(this, type == int.class ? (Object)Integer.parseInt(value) : type == boolean.class ? (Object)Boolean.parseBoolean(value) : value);
      }
      catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
  }

  /** Writes the public int, boolean and String fields that differ from the parent settings, as options under this settings' tag. */
  public void writeExternal(@NotNull org.jdom.Element parentElement, @NotNull CustomCodeStyleSettings parentSettings) {
    org.jdom.Element element = new org.jdom.Element(myTagName);
    for (java.lang.reflect.Field field : getClass().getFields()) {
      Class<?> type = field.getType();
      if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || !(type == int.class || type == boolean.class || type == String.class)) continue;
      try {
        Object value = field.get(this);
        if (value != null && !value.equals(field.get(parentSettings))) {
          element.addContent(new org.jdom.Element("option").setAttribute("name", field.getName()).setAttribute("value", String.valueOf(value)));
        }
      }
      catch (IllegalAccessException ignored) {
      }
    }
    parentElement.addContent(element);
  }
}
