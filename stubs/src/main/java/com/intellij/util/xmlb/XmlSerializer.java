// Stand-in for the host platform's XmlSerializer: reads a bean from the <option name=".." value=".."/> children of a settings element.
package com.intellij.util.xmlb;

import com.intellij.serialization.SerializationException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class XmlSerializer {
  /**
   * Creates the bean and sets each public field named by an option: from its value attribute
   * (String, int, boolean), or for a List field from the value attributes of the options inside
   * its list element.
   */
  public static <T> @NotNull T deserialize(@NotNull Element element, @NotNull Class<T> aClass) {
    try {
      Constructor<T> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      T bean = constructor.newInstance();
      for (Object child : element.getChildren("option")) {
        Element option = (Element)child;
        String name = option.getAttributeValue("name");
        if (name == null) continue;
        Field field;
        try {
          field = aClass.getField(name);
        }
        catch (NoSuchFieldException e) {
          continue;
        }
        if (Modifier.isStatic(field.getModifiers())) continue;
        field.setAccessible(true);
        String value = option.getAttributeValue("value");
        Class<?> type = field.getType();
        if (List.class.isAssignableFrom(type)) {
          List<String> values = new ArrayList<>();
          Element list = option.getChild("list");
          if (list != null) {
            for (Object item : list.getChildren("option")) values.add(((Element)item).getAttributeValue("value"));
          }
          field.set(bean, values);
        }
        else if (value == null) {
          continue;
        }
        else if (type == int.class || type == Integer.class) {
          field.set(bean, Integer.parseInt(value));
        }
        else if (type == boolean.class || type == Boolean.class) {
          field.set(bean, Boolean.parseBoolean(value));
        }
        else if (type == String.class) {
          field.set(bean, value);
        }
      }
      return bean;
    }
    catch (ReflectiveOperationException | NumberFormatException e) {
      throw new SerializationException("Cannot deserialize " + aClass.getName(), e);
    }
  }
}
