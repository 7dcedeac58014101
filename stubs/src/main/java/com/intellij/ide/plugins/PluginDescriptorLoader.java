// Stand-in for the host platform's plugin loading: reads META-INF/plugin.xml from the class path
// into the services, extension points, extensions, actions and listeners it registers, and
// creates the classes it names.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.fileTypes.FileTypeManager;
import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads only the first META-INF/plugin.xml the class loader finds, whereas the platform loads a
 * descriptor for each installed plugin; parse gathers its sections into one Descriptor, which
 * registerFileTypes and instantiate then turn into objects.
 */
public final class PluginDescriptorLoader {
  public static final String DESCRIPTOR_PATH = "META-INF/plugin.xml";

  /** A service; a preloaded one is created when the application starts, not on first use. */
  public record ServiceEntry(@NotNull String serviceInterface, @NotNull String serviceImplementation, boolean preload) {
  }

  public record ExtensionPointEntry(@NotNull String name, @Nullable String interfaceName, @Nullable String beanClass, boolean projectArea) {
  }

  public record ExtensionEntry(@NotNull String extensionPoint, @NotNull Map<String, String> attributes) {
    /** The class the element names, by the first class attribute it has. */
    public @Nullable String className() {
      for (String attribute : ExtensionsAreaImpl.CLASS_ATTRIBUTES) {
        String value = attributes.get(attribute);
        if (value != null) return value;
      }
      return null;
    }
  }

  public record ActionEntry(@NotNull String id, @Nullable String className, @Nullable String text, boolean group) {
  }

  public record ListenerEntry(@NotNull String className, @NotNull String topic) {
  }

  public record Descriptor(@NotNull String id,
                           @NotNull List<ServiceEntry> applicationServices,
                           @NotNull List<ServiceEntry> projectServices,
                           @NotNull Map<String, ExtensionPointEntry> extensionPoints,
                           @NotNull List<ExtensionEntry> extensions,
                           @NotNull List<ActionEntry> actions,
                           @NotNull List<ListenerEntry> applicationListeners,
                           @NotNull List<ListenerEntry> projectListeners,
                           @NotNull List<String> projectComponents,
                           @NotNull List<String> modules) {
    /** Every class name the descriptor registers, each with where it stands. */
    public @NotNull Map<String, String> registeredClasses() {
      Map<String, String> result = new LinkedHashMap<>();
      applicationServices.forEach(s -> result.put(s.serviceImplementation(), "applicationService"));
      projectServices.forEach(s -> result.put(s.serviceImplementation(), "projectService"));
      extensions.forEach(e -> {
        String name = e.className();
        if (name != null) result.put(name, e.extensionPoint());
      });
      actions.forEach(a -> {
        if (a.className() != null) result.put(a.className(), "action " + a.id());
      });
      applicationListeners.forEach(l -> result.put(l.className(), "applicationListener " + l.topic()));
      projectListeners.forEach(l -> result.put(l.className(), "projectListener " + l.topic()));
      projectComponents.forEach(c -> result.put(c, "projectComponent"));
      return result;
    }
  }

  private static volatile Descriptor loaded;

  private PluginDescriptorLoader() {
  }

  /** The descriptor on the class path, read on first use. */
  public static @NotNull Descriptor loaded() {
    if (loaded == null) {
      synchronized (PluginDescriptorLoader.class) {
        if (loaded == null) loaded = load(PluginDescriptorLoader.class.getClassLoader());
      }
    }
    return loaded;
  }

  public static @NotNull Descriptor load(@NotNull ClassLoader classLoader) {
    URL url = classLoader.getResource(DESCRIPTOR_PATH);
    if (url == null) throw new IllegalStateException(DESCRIPTOR_PATH + " is not on the class path");
    try (InputStream in = url.openStream()) {
      return parse(in);
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read " + url, e);
    }
  }

  public static @NotNull Descriptor parse(@NotNull InputStream in) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    String id = text(root, "id");
    List<ServiceEntry> appServices = new ArrayList<>();
    List<ServiceEntry> projectServices = new ArrayList<>();
    Map<String, ExtensionPointEntry> points = new LinkedHashMap<>();
    List<ExtensionEntry> extensions = new ArrayList<>();
    List<ActionEntry> actions = new ArrayList<>();
    List<ListenerEntry> appListeners = new ArrayList<>();
    List<ListenerEntry> projectListeners = new ArrayList<>();
    List<String> projectComponents = new ArrayList<>();
    List<String> modules = new ArrayList<>();

    for (Element section : children(root)) {
      switch (section.getTagName()) {
        case "extensionPoints" -> {
          for (Element point : children(section)) {
            String name = point.hasAttribute("qualifiedName") ? point.getAttribute("qualifiedName") : id + "." + point.getAttribute("name");
            points.put(name, new ExtensionPointEntry(name, attribute(point, "interface"), attribute(point, "beanClass"),
                                                     "IDEA_PROJECT".equals(point.getAttribute("area"))));
          }
        }
        case "extensions" -> {
          String ns = section.hasAttribute("defaultExtensionNs") ? section.getAttribute("defaultExtensionNs") + "." : "";
          for (Element extension : children(section)) {
            String point = ns + extension.getTagName();
            Map<String, String> attributes = attributes(extension);
            switch (point) {
              case "com.intellij.applicationService" -> appServices.add(service(attributes));
              case "com.intellij.projectService" -> projectServices.add(service(attributes));
              default -> extensions.add(new ExtensionEntry(point, attributes));
            }
          }
        }
        case "actions" -> collectActions(section, actions);
        // Only class and topic are kept; listener attributes the platform honours, such as
        // activeInHeadlessMode and activeInTestMode, are ignored here.
        case "applicationListeners" -> children(section).forEach(l -> appListeners.add(listener(l)));
        case "projectListeners" -> children(section).forEach(l -> projectListeners.add(listener(l)));
        case "project-components" -> children(section).forEach(c -> projectComponents.add(text(c, "implementation-class")));
        case "module" -> modules.add(section.getAttribute("value"));
        default -> {
        }
      }
    }
    return new Descriptor(id == null ? "" : id, appServices, projectServices, points, extensions, actions, appListeners, projectListeners, projectComponents, modules);
  }

  private static void collectActions(Element parent, List<ActionEntry> actions) {
    for (Element element : children(parent)) {
      switch (element.getTagName()) {
        // Text stays null when the attribute is absent, whereas the platform would take it from
        // the plugin's resource bundle under the action's id.
        case "action" -> actions.add(new ActionEntry(element.getAttribute("id"), attribute(element, "class"), attribute(element, "text"), false));
        case "group" -> {
          actions.add(new ActionEntry(element.getAttribute("id"), attribute(element, "class"), attribute(element, "text"), true));
          collectActions(element, actions);
        }
        default -> {
        }
      }
    }
  }

  private static ServiceEntry service(Map<String, String> attributes) {
    String implementation = attributes.get("serviceImplementation");
    return new ServiceEntry(attributes.getOrDefault("serviceInterface", implementation), implementation,
                            "true".equals(attributes.get("preload")));
  }

  private static ListenerEntry listener(Element element) {
    return new ListenerEntry(element.getAttribute("class"), element.getAttribute("topic"));
  }

  private static @Nullable String attribute(Element element, String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  private static Map<String, String> attributes(Element element) {
    Map<String, String> result = new LinkedHashMap<>();
    for (int i = 0; i < element.getAttributes().getLength(); i++) {
      Node node = element.getAttributes().item(i);
      result.put(node.getNodeName(), node.getNodeValue());
    }
    // Beans written with child tags (<intentionAction><className>...</className></intentionAction>) give their texts as attributes too.
    for (Element child : children(element)) {
      if (children(child).isEmpty()) result.putIfAbsent(child.getTagName(), child.getTextContent().trim());
    }
    return result;
  }

  private static @Nullable String text(Element parent, String tag) {
    for (Element child : children(parent)) {
      if (child.getTagName().equals(tag)) return child.getTextContent().trim();
    }
    return null;
  }

  private static List<Element> children(Element parent) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element element) result.add(element);
    }
    return result;
  }

  /**
   * Hands the descriptor's file types to the FileTypeManager, as the host does at the start: each
   * declared fileType (the instance in its fieldName field, else a new one) with its extensions and
   * file names, then the file types each registered fileTypeFactory offers. Returns how many were declared.
   */
  public static int registerFileTypes(@NotNull Descriptor descriptor) {
    FileTypeManager manager = FileTypeManager.getInstance();
    int count = 0;
    for (ExtensionEntry entry : descriptor.extensions()) {
      // Only the extensions and fileNames attributes are read; patterns, fileNamesCaseInsensitive
      // and hashBangs, which the platform also applies, are ignored.
      if (!entry.extensionPoint().equals("com.intellij.fileType")) continue;
      FileType type = fileType(entry.attributes().get("implementationClass"), entry.attributes().get("fieldName"));
      split(entry.attributes().get("extensions")).forEach(extension -> manager.associateExtension(type, extension));
      split(entry.attributes().get("fileNames")).forEach(name -> manager.associate(type, new ExactFileNameMatcher(name)));
      count++;
    }
    FileTypeConsumer consumer = new FileTypeConsumer() {
      @Override
      public void consume(@NotNull FileType fileType) {
        consume(fileType, fileType.getDefaultExtension());
      }

      @Override
      public void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers) {
        for (FileNameMatcher matcher : matchers) manager.associate(fileType, matcher);
      }

      @Override
      public void consume(@NotNull FileType fileType, @NotNull String semicolonDelimitedExtensions) {
        split(semicolonDelimitedExtensions).forEach(extension -> manager.associateExtension(fileType, extension));
      }
    };
    for (Object factory : ExtensionsAreaImpl.getInstance().getExtensions("com.intellij.fileTypeFactory")) {
      ((FileTypeFactory)factory).createFileTypes(consumer);
    }
    return count;
  }

  private static FileType fileType(String className, @Nullable String fieldName) {
    if (fieldName == null) return (FileType)instantiate(className);
    try {
      Field field = loadClass(className).getDeclaredField(fieldName);
      field.setAccessible(true);
      return (FileType)field.get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot read " + className + "." + fieldName, e);
    }
  }

  private static List<String> split(@Nullable String semicolonDelimited) {
    return semicolonDelimited == null ? List.of()
                                      : Arrays.stream(semicolonDelimited.split(";")).map(String::trim).filter(s -> !s.isEmpty()).toList();
  }

  public static @NotNull Class<?> loadClass(@NotNull String className) {
    try {
      return Class.forName(className, false, PluginDescriptorLoader.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Class not found: " + className, e);
    }
  }

  public static @NotNull Object instantiate(@NotNull String className, Object @NotNull ... candidates) {
    return instantiate(loadClass(className), candidates);
  }

  /**
   * Creates an instance as the host does: a Kotlin object's INSTANCE, else the constructor whose
   * parameters the candidates (the application or project, its coroutine scope) fill, the one
   * with the most parameters first.
   */
  public static @NotNull <T> T instantiate(@NotNull Class<T> aClass, Object @NotNull ... candidates) {
    try {
      Field instance = aClass.getDeclaredField("INSTANCE");
      if (Modifier.isStatic(instance.getModifiers()) && aClass.isAssignableFrom(instance.getType())) {
        instance.setAccessible(true);
        return aClass.cast(instance.get(null));
      }
    }
    catch (NoSuchFieldException | IllegalAccessException ignored) {
    }
    Constructor<?>[] constructors = aClass.getDeclaredConstructors();
    Arrays.sort(constructors, Comparator.comparingInt(c -> -c.getParameterCount()));
    for (Constructor<?> constructor : constructors) {
      Object[] args = arguments(constructor.getParameterTypes(), candidates);
      if (args == null) continue;
      try {
        constructor.setAccessible(true);
        return aClass.cast(constructor.newInstance(args));
      }
      catch (InvocationTargetException e) {
        throw new IllegalStateException("Cannot create " + aClass.getName(), e.getCause());
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + aClass.getName(), e);
      }
    }
    throw new IllegalStateException("No constructor of " + aClass.getName() + " fits " + Arrays.toString(candidates));
  }

  private static Object @Nullable [] arguments(Class<?>[] types, Object[] candidates) {
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      Object found = null;
      for (Object candidate : candidates) {
        if (candidate != null && types[i].isInstance(candidate)) {
          found = candidate;
          break;
        }
      }
      // A new scope on the default dispatcher that nothing here cancels; the platform instead
      // hands a service a scope it cancels when the service's container is disposed.
      if (found == null && types[i] == CoroutineScope.class) {
        found = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getDefault());
      }
      if (found == null) return null;
      args[i] = found;
    }
    return args;
  }
}
