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

  /**
   * Sets the properties of {@code bean} named by the {@code <option name=".." value=".."/>} children through their setters
   * (String, int, boolean or enum values); options without a matching setter are skipped.
   */
  public static void deserializeInto(@NotNull Object bean, @NotNull Element element) {
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      String name = option.getAttributeValue("name");
      String value = option.getAttributeValue("value");
      if (name == null || name.isEmpty() || value == null) continue;
      String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (java.lang.reflect.Method method : bean.getClass().getMethods()) {
        if (!method.getName().equals(setterName) || method.getParameterCount() != 1) continue;
        Class<?> type = method.getParameterTypes()[0];
        try {
          if (type == String.class) method.invoke(bean, value);
          else if (type == int.class || type == Integer.class) method.invoke(bean, Integer.parseInt(value));
          else if (type == boolean.class || type == Boolean.class) method.invoke(bean, Boolean.parseBoolean(value));
          else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
              if (((Enum<?>)constant).name().equals(value)) method.invoke(bean, constant);
            }
          }
        }
        catch (ReflectiveOperationException | NumberFormatException e) {
          throw new SerializationException(e.getMessage(), e);
        }
        break;
      }
    }
  }
  /**
   * Writes each public field of the bean that is set (String, int, boolean, or a List written as a list of values) as an
   * {@code <option name=".." value=".."/>} child of the element: the form {@link #deserialize} reads.
   */
  public static void serializeInto(@NotNull Object bean, @NotNull Element element) {
    try {
      for (Field field : bean.getClass().getFields()) {
        if (Modifier.isStatic(field.getModifiers())) continue;
        Object value = field.get(bean);
        if (value == null) continue;
        Element option = new Element("option").setAttribute("name", field.getName());
        if (value instanceof List<?> values) {
          Element list = new Element("list");
          for (Object item : values) list.addContent(new Element("option").setAttribute("value", String.valueOf(item)));
          option.addContent(list);
        }
        else {
          option.setAttribute("value", String.valueOf(value));
        }
        element.addContent(option);
      }
    }
    catch (IllegalAccessException e) {
      throw new SerializationException("Cannot serialize " + bean.getClass().getName(), e);
    }
  }
}
