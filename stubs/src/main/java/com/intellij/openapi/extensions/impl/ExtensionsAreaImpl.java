// Stand-in for the host platform's extension area: the extension points and extensions that the
// plugin descriptor names, with their instances created once, on first request.
package com.intellij.openapi.extensions.impl;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtensionsAreaImpl {
  private static final ExtensionsAreaImpl INSTANCE = new ExtensionsAreaImpl();

  /** The attributes that name an extension's class, in the order they are looked for. */
  public static final List<String> CLASS_ATTRIBUTES =
    List.of("implementation", "implementationClass", "instance", "serviceImplementation", "factoryClass", "className", "class", "extenderClass", "provider");

  private final Map<String, List<Object>> instances = new HashMap<>();
  private final Map<String, Class<?>> beanClasses = new HashMap<>();

  public static @NotNull ExtensionsAreaImpl getInstance() {
    return INSTANCE;
  }

  /** Forgets the instances made so far, so that they are made again from the loaded descriptor. */
  public synchronized void reset() {
    instances.clear();
  }

  /** Lets a test add an instance of its own under a name. */
  public synchronized void registerExtension(@NotNull String extensionPoint, @NotNull Object extension) {
    getExtensions(extensionPoint);
    instances.get(extensionPoint).add(extension);
  }

  public synchronized @NotNull List<?> getExtensions(@NotNull String extensionPoint) {
    List<Object> list = instances.get(extensionPoint);
    if (list == null) {
      list = new ArrayList<>();
      int first = 0;
      for (PluginDescriptorLoader.ExtensionEntry entry : PluginDescriptorLoader.loaded().extensions()) {
        if (!entry.extensionPoint().equals(extensionPoint)) continue;
        // order="first" puts an extension ahead of those registered without it, as the host does
        if ("first".equals(entry.attributes().get("order"))) list.add(first++, createExtension(entry));
        else list.add(createExtension(entry));
      }
      instances.put(extensionPoint, list);
    }
    return List.copyOf(list);
  }

  /** The declared type of an extension point's elements, else Object. */
  public @NotNull Class<?> getExtensionType(@NotNull String extensionPoint) {
    PluginDescriptorLoader.ExtensionPointEntry point = PluginDescriptorLoader.loaded().extensionPoints().get(extensionPoint);
    if (point == null) return Object.class;
    String type = point.beanClass() != null ? point.beanClass() : point.interfaceName();
    return type == null ? Object.class : PluginDescriptorLoader.loadClass(type);
  }

  /**
   * Creates one registered extension: a bean of the extension point's bean class with the
   * element's attributes set on its fields, or else an instance of the class the element names.
   */
  public @NotNull Object createExtension(@NotNull PluginDescriptorLoader.ExtensionEntry entry) {
    PluginDescriptorLoader.ExtensionPointEntry point = PluginDescriptorLoader.loaded().extensionPoints().get(entry.extensionPoint());
    if (point != null && point.beanClass() != null) {
      Object bean = PluginDescriptorLoader.instantiate(point.beanClass());
      setAttributes(bean, entry.attributes());
      return bean;
    }
    String className = entry.className();
    if (className == null && HOST_BEAN_CLASSES.containsKey(entry.extensionPoint())) {
      Object bean = PluginDescriptorLoader.instantiate(HOST_BEAN_CLASSES.get(entry.extensionPoint()));
      setAttributes(bean, entry.attributes());
      return bean;
    }
    if (className == null) {
      throw new IllegalStateException("Extension of " + entry.extensionPoint() + " names no class: " + entry.attributes());
    }
    // A project-level extension (a project settings page, ...) is made with the open project, as in the host.
    com.intellij.openapi.project.Project[] open = com.intellij.openapi.project.ProjectManager.getInstance().getOpenProjects();
    return PluginDescriptorLoader.instantiate(className, ApplicationManager.getApplication(), open.length > 0 ? open[0] : null);
  }

  private static void setAttributes(Object bean, Map<String, String> attributes) {
    for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers())) continue;
        String value = attributes.get(attributeName(field));
        if (value == null) continue;
        try {
          field.setAccessible(true);
          Class<?> type = field.getType();
          if (type == String.class) field.set(bean, value);
          else if (type == boolean.class || type == Boolean.class) field.set(bean, Boolean.parseBoolean(value));
          else if (type == int.class || type == Integer.class) field.set(bean, Integer.parseInt(value));
        }
        catch (ReflectiveOperationException | RuntimeException e) {
          throw new IllegalStateException("Cannot set " + field + " to " + value, e);
        }
      }
    }
  }

  private static String attributeName(Field field) {
    for (var annotation : field.getAnnotations()) {
      if (annotation.annotationType().getSimpleName().equals("Attribute")) {
        try {
          Object value = annotation.annotationType().getMethod("value").invoke(annotation);
          if (value instanceof String s && !s.isEmpty()) return s;
        }
        catch (ReflectiveOperationException ignored) {
        }
      }
    }
    return field.getName();
  }

  /** The bean classes of host extension points whose registrations name no class, by extension point. */
  private static final Map<String, String> HOST_BEAN_CLASSES =
    Map.of("com.intellij.notificationGroup", "com.intellij.notification.impl.NotificationGroupEP",
           "com.intellij.advancedSetting", "com.intellij.openapi.options.advanced.AdvancedSettingBean");
}
