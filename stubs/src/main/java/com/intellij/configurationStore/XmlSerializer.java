// Stand-in for the host platform's configurationStore XmlSerializer: a bean's public fields to and from <option> elements.
package com.intellij.configurationStore;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  /** The public fields as options (a list as a list of options), in the form the xmlb reader takes; null for a bean with none. */
  public static @Nullable Element serialize(@NotNull Object bean) {
    Element element = new Element(bean.getClass().getSimpleName());
    for (Field field : bean.getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers())) continue;
      Object value;
      try {
        value = field.get(bean);
      }
      catch (IllegalAccessException e) {
        continue;
      }
      if (value == null) continue;
      Element option = new Element("option").setAttribute("name", field.getName());
      if (value instanceof List<?> list) {
        Element listElement = new Element("list");
        for (Object item : list) listElement.addContent(new Element("option").setAttribute("value", String.valueOf(item)));
        option.addContent(listElement);
      }
      else {
        option.setAttribute("value", String.valueOf(value));
      }
      element.addContent(option);
    }
    return element.getChildren().isEmpty() ? null : element;
  }

  public static <T> @NotNull T deserialize(@NotNull Element element, @NotNull Class<T> aClass) {
    return com.intellij.util.xmlb.XmlSerializer.deserialize(element, aClass);
  }
}
