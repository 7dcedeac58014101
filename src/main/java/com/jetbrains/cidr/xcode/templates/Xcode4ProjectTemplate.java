/*
 * Generates an Xcode project from a tree of plist-described templates. Templates are walked
 * ancestors first, then the template itself, then its extensions. Their definitions, macros, nodes
 * and additional components are gathered, and each node tree is written to disk as a file. A
 * project.pbxproj is then created or updated with targets, configurations, build phases, files and
 * dependencies. The vars map is shared and changed along the way by option handling. The order is
 * populate, then populateInner, then component population, then populateXcodeProject, which runs
 * generateProjectData, addFilesToTargets, updateTargetDependencies and save.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.Function;
import com.intellij.util.PairProcessor;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleProductType;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingFormat;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXDictionary;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistFileType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Template backed by a props map. The lookup map resolves ancestor, extension and component
 * identifiers to a template path and its props.
 */
class Xcode4ProjectTemplate extends XcodeProjectTemplate {
  /**
   * Identifier to (template path, props). It is shared with every template instance created during
   * traversal and by components.
   */
  private Map<String, Pair<File, Map<String, Object>>> myLookupMap;
  /**
   * Identifier to the identifiers of templates that extend it. These are visited right after the
   * template itself in processRecursively.
   */
  private Map<String, List<String>> myExtensionMap;

  Xcode4ProjectTemplate(@NotNull String path, @NotNull @NonNls Map<String, Object> props,
                        @NotNull Map<String, Pair<File, Map<String, Object>>> lookupMap,
                        @NotNull Map<String, List<String>> extensionMap) {
    // The display name is the "Name" prop if present, otherwise the file name without extension.
    // For example, path "/t/Foo.xctemplate" with no Name gives "Foo".
    super(getTemplateName(path, props), path, props);
    myLookupMap = lookupMap;
    myExtensionMap = extensionMap;
  }

  @Override
  @Nullable
  public Set<ApplePlatform> getSupportedPlatforms() {
    return getSupportedPlatforms(getProps(), myLookupMap);
  }

  /**
   * Tolerates null props and falls back to the path's file name in that case.
   */
  private static String getTemplateName(String path, @NonNls Map<String, Object> props) {
    if (props != null) {
      String name = (String)props.get("Name");
      if (name != null) {
        return name;
      }
    }
    return FileUtilRt.getNameWithoutExtension(new File(path).getName());
  }

  @Override
  public String toString() {
    // The identifier doubles as the string form, so two templates with the same Identifier print
    // alike.
    return getId();
  }

  @Override
  @NotNull
  protected File getBaseFile() {
    return new File(getPath());
  }

  @Override
  public String buildDescription() {
    // Returns the raw "Description" value, or null when the template has none.
    return (String)getProps().get("Description");
  }

  /**
   * Runs gatherEverythingFromProps once per template in traversal order. Each template adds one
   * defs entry holding its own directory ("path") and its Definitions ("patterns"), so a Path
   * found later resolves against the template that declared it. vars, macros, nodes and components
   * are shared by all templates, so a later template's macro with the same key replaces an earlier
   * one.
   */
  private void gatherEverything(@Nullable Project project,
                                @NotNull File dst,
                                Map<String, Object> vars,
                                Map<String, String> macros,
                                List<Map<String, Object>> defs,
                                Map<File, Node> nodes,
                                List<AdditionalComponent> components) {
    // gather definitions, nodes, options
    processRecursively(getId(), template -> {
      // One entry per visited template, appended in traversal order. applyContent scans these
      // entries in that same order.
      @NonNls HashMap<String, Object> map = new HashMap<>();
      defs.add(map);
      map.put("path", template.getPath());
      HashMap<String, Object> patternMap = new HashMap<>();
      map.put("patterns", patternMap);
      Map<String, Object> props = template.getProps();
      gatherEverythingFromProps(project, props, patternMap, vars, macros, components, nodes, dst);

      return true;
    });
  }

  /**
   * Makes three separate passes, for definitions and macros, then components, then nodes. Each
   * pass goes through forEveryUnit, which can write option Variables and overrides into vars. A
   * pass therefore sees vars as the previous pass left them.
   */
  private static void gatherEverythingFromProps(@NotNull Project project,
                                                Map<String, Object> props,
                                                HashMap<String, Object> patternMap,
                                                Map<String, Object> vars,
                                                Map<String, String> macros,
                                                List<AdditionalComponent> components,
                                                Map<File, Node> nodes,
                                                File dst) {
    //definitions, nodes, options
    gatherDefinitionsAndMacros(props, patternMap, macros);

    // forEveryUnit passes this map to _doWithUnit, which ignores the processor's return value.
    // Returning false therefore does not stop the walk.
    forEveryUnit(props, vars, map -> {
      gatherDefinitionsAndMacros(map, patternMap, macros);

      return false;
    });

    // components
    forEveryUnit(props, vars, map -> {
      // Components may be parsed as a Plist. An empty one is accepted silently, a non-empty one is
      // only logged, and only a List of maps is turned into components.
      @NonNls Object _components = map.get("Components");
      if (_components instanceof Plist && !((Plist)_components).isEmpty()) {
        LOG.error("Unexpected plist for in 'components':\n" + map);
      }
      if (_components instanceof List) {
        for (@NonNls Map<String, Object> component : (List<Map<String, Object>>)_components) {
          AdditionalComponent additionalComponent = new AdditionalComponent();
          // Only the name is macro-substituted. The identifier is kept raw because it is looked up
          // in the lookup map when the component is populated.
          additionalComponent.name = XcodeTemplateUtil.substituteMacros(project, (String)component.get("Name"), macros, vars);
          additionalComponent.identifier = (String)component.get("Identifier");
          additionalComponent.productBuildPhaseInjections = (List<Dictionary>)component.get("ProductBuildPhaseInjections");
          additionalComponent.dependents = (List<String>)component.get("Dependents");
          additionalComponent.productDependents = (List<String>)component.get("ProductDependents");
          // Components are de-duplicated by identifier. The first one registered wins, and later
          // declarations with the same identifier are dropped.
          boolean found = false;
          for (AdditionalComponent existing : components) {
            if (existing.identifier.equals(additionalComponent.identifier)) {
              found = true;
              break;
            }
          }
          if (!found) {
            components.add(additionalComponent);
          }
        }
      }
      return false;
    });

    // nodes
    withEveryNode(project, props, vars, dst, macros, (node, file) -> {
      Pair<List<String>, String> parts = XcodeTemplateUtil.nodePathAndDefinition(node);
      Node root = nodes.get(file);
      if (root == null) {
        // The root starts with a null value. createNodeIfNeeded adopts the first path part into it
        // instead of creating a child.
        root = new Node(null);
        nodes.put(file, root);
      }
      Node resultNode = createNodeIfNeeded(root, parts.first);
      resultNode.definition = parts.second;
      return false;
    });
  }

  /**
   * Definitions go into the current template's own pattern map, while Macros go into the shared
   * macro map. In both cases a later putAll replaces values for existing keys.
   */
  private static void gatherDefinitionsAndMacros(@NonNls Map<String, Object> props, HashMap<String, Object> patternMap, Map<String, String> macros) {
    Map<String, Object> __defs = (Map<String, Object>)props.get("Definitions");
    if (__defs != null) {
      patternMap.putAll(__defs);
    }
    Map<String, String> _macros = (Map<String, String>)props.get("Macros");
    if (_macros != null) {
      macros.putAll(_macros);
    }
  }

  /**
   * Writes one node and, recursively, its children into the file. It returns the group path,
   * source tree, path and target identifiers collected on the way. The matching definition decides
   * whether the file is copied from a template source or assembled from text fragments. Beginning
   * text is written before the children and End text after them.
   */
  @NotNull
  private static FileInfo applyContent(@NotNull Project project,
                                       File file, Node node,
                                       List<Map<String, Object>> defs,
                                       int indent,
                                       @NonNls Map<String, String> macros,
                                       Map<String, Object> vars) throws IOException {
    // Joins all parts from the root down with ":". For example, root "main.m" with child "imports"
    // gives "main.m:imports".
    String nodePath = node.getPathString();

    String definition;
    // Without an explicit definition, the last path part is used only when there are more than two
    // parts. For example, [main.m, a, b] gives "b", while [main.m, a] gives null.
    if (node.definition != null) {
      definition = node.definition;
    } else {
      List<String> parts = node.getParts();
      definition = parts.size() > 2 ? parts.get(parts.size() - 1) : null;
    }
    // The "*" macro holds this node's substituted definition. Children reassign "*" in the same
    // map, so the End text below is substituted after they have run.
    macros.put("*", definition == null ? null: XcodeTemplateUtil.substituteMacros(project, definition, macros, vars));

    FileInfo info = new FileInfo();

    int childIndent = indent;
    String endValue = null;
    Map<String, Object> matchedPatterns = new HashMap<>();
    @NonNls Map<String, Object> matchedDef = new HashMap<>();
    Map<String, Map<String, Object>> matchedDefs = new HashMap<>();
    // Every template's patterns are tested. Entries are keyed by pattern text, so an identical
    // pattern in a later template replaces the earlier value and its owning definition.
    for (@NonNls Map<String, Object> def : defs) {
      for (Map.Entry<String, Object> eachEntry : ((Map<String, Object>)def.get("patterns")).entrySet()) {
        if (XcodeTemplateUtil.patternMatches(eachEntry.getKey(), nodePath)) {
          matchedPatterns.put(eachEntry.getKey(), eachEntry.getValue());
          matchedDefs.put(eachEntry.getKey(), def);
        }
      }
    }
    // When several patterns match, the one that is least by PATTERNS_COMPARATOR wins. matchedDef is
    // the definition that owns the chosen key.
    String matchedKey = matchedPatterns.isEmpty() ? null : Collections.min(matchedPatterns.keySet(), XcodeTemplateUtil.PATTERNS_COMPARATOR);
    Object matchedValue = matchedKey == null ? null : matchedPatterns.get(matchedKey);
    if (matchedKey != null) {
      matchedDef = matchedDefs.get(matchedKey);
    }
    // Computed before anything is written. A file that does not exist has length 0, so its first
    // fragment gets no leading newline.
    boolean appendNewLine = file.length() != 0;
    boolean assembleFromChildNodes = true;
    // A map value can create the file, append Beginning text and fill FileInfo. End and Indent are
    // read here but used only after the children.
    if (matchedValue instanceof Map) {
      @NonNls Map<String, Object> _map = (Map<String, Object>)matchedValue;
      // Only a file that does not exist yet is created. A file already written by an earlier node
      // keeps its content, and only text is appended.
      if (!file.exists()) {
        String path = (String)_map.get("Path");
        // When the file comes from a template source, the child nodes are not assembled. The
        // source is resolved against the directory of the template that owns the matched pattern.
        if (path != null) {
          assembleFromChildNodes = false;
          File src = new File((String)matchedDef.get("path"), path);
          try {
            // Text files are loaded as UTF-8, macro-substituted and written back. Other sources go
            // through copyRecursively with the same macros.
            if (XcodeTemplateUtil.isTextFile(src.getName())) {
              String text = FileUtil.loadFile(src, StandardCharsets.UTF_8);
              String result = XcodeTemplateUtil.substituteMacros(project, text, macros, vars);
              FileUtil.writeToFile(file, result.getBytes(StandardCharsets.UTF_8));
            } else {
              XcodeTemplateUtil.copyRecursively(project, src, file, macros, vars);
            }
          } catch (IOException e) {
            // Wraps the failure so the message names the template source rather than the
            // destination.
            throw new IOException("Cannot copy template file " + src, e);
          }
          // Asset generation runs only after the copy, so the tool writes into the newly created
          // destination.
          List assetGenerations = (List)_map.get("AssetGeneration");
          if (assetGenerations != null) {
            for (Object assetGeneration : assetGenerations) {
              generateAsset(project, file, (Dictionary)assetGeneration, macros, vars);
            }
          }
        } else {
          // Without Path, an empty file is created and the child nodes still append their
          // fragments to it.
          XcodeTemplateUtil.createFile(file);
        }
      }
      String beginning = (String)_map.get("Beginning");
      if (beginning != null) {
        String s = XcodeTemplateUtil.substituteMacros(project, beginning, macros, vars);
        // A fragment that substitutes to an empty string is skipped entirely, including its
        // separating newline.
        if (!s.isEmpty()) {
          XcodeTemplateUtil.appendToFile(file, (appendNewLine ? "\n" : "") + s, indent);
        }
      }
      Object groupValue = _map.get("Group");
      // A string Group becomes a one-element group path. A list Group is substituted element by
      // element, keeping its order.
      if (groupValue instanceof String) {
        info.groupPath = Collections.singletonList(XcodeTemplateUtil.substituteMacros(project, (String)groupValue, macros, vars));
      } else if (groupValue instanceof List) {
        List<String> strings = ContainerUtil.map((List<String>)groupValue, group -> XcodeTemplateUtil.substituteMacros(project, group, macros, vars));
        info.groupPath = Collections.unmodifiableList(strings);
      }
      // The PathType value is stored as the source tree. addFilesToTargets accepts only
      // "DeveloperDir" and throws for any other value.
      String pathType = (String)_map.get("PathType");
      if (pathType != null) {
        info.sourceTree = pathType;
      }
      String _path = (String)_map.get("Path");
      if (_path != null) {
        info.path = _path;
      }
      List _targetIdentifiers = (List)_map.get("TargetIdentifiers");
      if (_targetIdentifiers != null) {
        //noinspection unchecked
        info.targetIdentifiers = _targetIdentifiers;
      }
      endValue = (String)_map.get("End");
      Object indent1 = _map.get("Indent");
      if (indent1 != null) {
        // Plist integers are read as Long. The new indent applies to the child nodes only, while
        // Beginning and End keep the caller's indent.
        childIndent = ((Long)indent1).intValue();
      }
    } else if (matchedValue instanceof String) {
      // A string value is plain content. The file is created if needed and the substituted text is
      // appended.
      if (!file.exists()) {
        XcodeTemplateUtil.createFile(file);
      }
      String s = XcodeTemplateUtil.substituteMacros(project, (String)matchedValue, macros, vars);
      if (!s.isEmpty()) {
        XcodeTemplateUtil.appendToFile(file, (appendNewLine ? "\n" : "") + s, indent);
      }
    }

    if (assembleFromChildNodes) {
      // Children are written in insertion order. A child's non-null group path, source tree or
      // path overrides the parent's and any earlier sibling's. Target identifiers are not taken
      // from children.
      for (Node child : node.children) {
        FileInfo _info = applyContent(project, file, child, defs, childIndent, macros, vars);
        if (_info.groupPath != null) {
          info.groupPath = _info.groupPath;
        }
        if (_info.sourceTree != null) {
          info.sourceTree = _info.sourceTree;
        }
        if (_info.path != null) {
          info.path = _info.path;
        }
      }
    }
    // End text always gets a leading newline, because content has already been written by this
    // point.
    if (endValue != null) {
      String s = XcodeTemplateUtil.substituteMacros(project, endValue, macros, vars);
      if (!s.isEmpty()) {
        XcodeTemplateUtil.appendToFile(file, "\n" + s, indent);
      }
    }

    info.file = file;
    return info;
  }

  /**
   * Builds an xcrun ibtoold command in acimagetool mode that creates an asset of the given Type
   * and Name in the file. Failures are never thrown: a non-zero exit or an ExecutionException is
   * only logged at debug level.
   */
  private static void generateAsset(@NotNull Project project, @NotNull File file, @NotNull Dictionary assetGeneration, @NonNls Map<String, String> macros, Map<String, Object> vars) {
    String type = assetGeneration.getString("Type");
    String name = assetGeneration.getString("Name");
    Dictionary platforms = assetGeneration.getDictionary("Platforms", null);

    @NonNls ArrayList<String> arguments = new ArrayList<>();
    arguments.add("/usr/bin/xcrun");
    arguments.add("ibtoold");
    arguments.add("--persona");
    arguments.add("acimagetool");
    arguments.add("--out");
    arguments.add(file.getAbsolutePath());
    arguments.add("--create");
    arguments.add(type);
    arguments.add("--name");
    arguments.add(name);
    // Each platform key whose value substitutes to "true" adds its idioms, and unknown keys are
    // ignored. For example, {iOS: "true", macOS: "false"} adds iphone, ipad and ios-marketing.
    for (Map.@NonNls Entry<String, Object> e : platforms.entrySet()) {
      Object value = XcodeTemplateUtil.substituteMacros(project, (String)e.getValue(), macros, vars);
      if (!value.equals("true")) continue;
      switch (e.getKey()) {
        case "iOS":
          arguments.add("--idiom");
          arguments.add("iphone");
          arguments.add("--idiom");
          arguments.add("ipad");
          arguments.add("--idiom");
          arguments.add("ios-marketing");
          break;
        case "macOS":
          arguments.add("--idiom");
          arguments.add("mac");
          break;
        case "tvOS":
          arguments.add("--idiom");
          arguments.add("tv");
          arguments.add("--idiom");
          arguments.add("tv-marketing");
          break;
        case "watchOS":
          arguments.add("--idiom");
          arguments.add("watch");
          arguments.add("--idiom");
          arguments.add("watch-marketing");
          break;
      }
    }
    try {
      GeneralCommandLine cl = new GeneralCommandLine(arguments);
      // DEVELOPER_DIR points xcrun at the Xcode install returned by Xcode.getBasePath().
      cl.getEnvironment().put("DEVELOPER_DIR", Xcode.getBasePath());
      ProcessOutput output = ExecUtil.execAndGetOutput(cl);
      if (output.getExitCode() != 0) {
        LOG.debug(output.getStdout());
        LOG.debug(output.getStderr());
      }
    } catch (ExecutionException e) {
      LOG.debug(e);
    }
  }

  /**
   * Consumes parts from the front, mutating the caller's list, and returns the deepest node. It
   * returns null only for an empty list. A node whose value is null or equal to the part is reused
   * itself, otherwise a matching child is reused or a new one is created. For example, a root with
   * null value and [A, B] makes the root "A" and adds child "B". Consecutive equal parts, as in
   * [A, A], collapse into one node.
   */
  private static Node createNodeIfNeeded(@NotNull Node node, List<String> parts) {
    if (parts.size() > 0) {
      String removed = parts.remove(0);
      Node child = null;
      if (node.value == null || node.value.equals(removed)) {
        child = node;
      } else {
        for (Node child1 : node.children) {
          if (child1.value.equals(removed)) {
            child = child1;
            break;
          }
        }
        if (child == null) {
          child = new Node(node);
        }
      }
      child.value = removed;
      Node result = createNodeIfNeeded(child, parts);
      return result != null ? result : child;
    }
    return null;
  }

  @Override
  @Nullable
  public String populate(@NotNull @NonNls Map<String, Object> vars, @NotNull Project project) throws IOException {
    // When "__PROJECT__" is set, files are added to an existing project. Its organization name and
    // base directory then replace the values supplied in vars.
    PBXProjectFile projectFile = (PBXProjectFile)vars.get("__PROJECT__");
    if (projectFile!=null) {
      vars.put("organizationName", projectFile.getProjectObject().getOrganizationName());
      vars.put("productPath", projectFile.getBaseDir().getPath());
    }
    // The storyboardBased flag is set only for Xcode versions from 8.3 up to, but not including,
    // 11.
    if (Xcode.getVersion().isOrGreaterThan(8, 3) && Xcode.getVersion().lessThan(11)) {
      vars.put("storyboardBased", true);
    }

    String path = (String)vars.get("productPath");
    String name = (String)vars.get("productName");

    File rootDir = new File(path);
    if (!rootDir.exists() && !rootDir.mkdirs()) {
      throw new IOException("Unable to create directory: " + path);
    }

    List<AdditionalComponent> additionalComponents = new ArrayList<>();
    // The product name is passed both as the project name and as the product name.
    Map<String, String> macros = XcodeTemplateUtil.fillProjectMacros(project, (String)vars.get("productName"), (String)vars.get("organizationName"),
                                                                     (String)vars.get("productName"), (String)vars.get("languageChoice"));
    ApplePlatform platform = getPlatform();
    addPlatformVersionInfo(platform, macros);
    // Main template files go into a subdirectory named after the product, inside productPath.
    Collection<FileInfo> files = populateInner(project, new File(path, name), vars, macros, additionalComponents);
    // Iterates over a copy because populateComponent appends nested components to
    // additionalComponents. Those nested components are populated recursively inside that call,
    // not by this loop.
    List<AdditionalComponent> components = new ArrayList<>(additionalComponents);
    for (AdditionalComponent component : components) {
      component.populateComponent(project, path, vars, myLookupMap, myExtensionMap, name, (String)vars.get("organizationName"), additionalComponents);
    }
    File projFile = populateXcodeProject(project, platform, path, name, files, additionalComponents, vars, macros);
    return projFile.getPath();
  }

  @Nullable
  private ApplePlatform getPlatform() {
    Ref<ApplePlatform> platform = Ref.create();
    processRecursively(template -> {
      List<String> platforms = (List<String>)template.getProps().get("Platforms");
      if (platforms!=null && platforms.size()>0) {
        platform.set(AppleSdkManager.getInstance().findPlatformByID(platforms.get(0)));
        return false;
      }
      return true;
    });
    return platform.get();
  }

  /**
   * Creates a fresh project when vars holds none. It then generates target data for the main
   * template and for each component in list order. The result is that generatedTargets orders all
   * targets as main template first, then components. Numeric dependency indices are resolved
   * against that combined order in updateTargetDependencies. Finally the project is saved and
   * pending change notifications are fired.
   */
  @NotNull
  private File populateXcodeProject(@NotNull Project project,
                                    @Nullable ApplePlatform platform,
                                    @NotNull String path, @NotNull String productName,
                                    Collection<FileInfo> files,
                                    List<AdditionalComponent> additionalComponents, Map<String, Object> vars, Map<String, String> macros) throws IOException {
    PBXProjectFile projectFile = (PBXProjectFile)vars.get("__PROJECT__");
    boolean isNewProject = projectFile == null;
    if (projectFile == null) {
      File baseDir = new File(path);
      if (!baseDir.exists()) {
        throw new IOException("Cannot creation directory " + baseDir);
      }
      File projDir = new File(baseDir, productName + ".xcodeproj");
      // mkdir returns false if the directory already exists, so an existing .xcodeproj of that
      // name makes this throw.
      if (!projDir.mkdir()) {
        throw new IOException("Cannot creation directory " + projDir);
      }
      File file = new File(projDir, "project.pbxproj");
      if (!file.createNewFile()) {
        throw new IOException("Cannot creation file " + file);
      }
      file.setLastModified(file.lastModified() - 5000); // reload
      LocalFileSystem fileSystem = LocalFileSystem.getInstance();
      VirtualFile vfile = fileSystem.refreshAndFindFileByIoFile(file);
      LOG.assertTrue(vfile != null);

      VirtualFile projectBaseDir = fileSystem.refreshAndFindFileByIoFile(baseDir);
      LOG.assertTrue(projectBaseDir != null);

      // In unit test mode a fixed PbxId string is passed, and null otherwise.
      projectFile = PBXProjectFileManipulator.createNewProject(project, projectBaseDir, vfile,
                                                               ApplicationManager.getApplication().isUnitTestMode() ? PbxId.fromString("111111111111111111111110") : null,
                                                               null);
      projectFile.getProjectObject().setOrganizationName((String)vars.get("organizationName"));
    }

    PBXProjectFileManipulator manipulator = projectFile.getManipulator(false);

    List<Target> generatedTargets = new ArrayList<>();
    List<PBXTarget> generatedPbxTargets = new ArrayList<>();
    List<FileInfo> allFiles = new ArrayList<>(files);
    Map<String, PBXGroup> generatedGroups = new HashMap<>();
    // The same list is passed as both the pool of earlier targets and the result list. isForceRoot
    // is true only when there are no components, making the main template's configuration
    // project-level.
    generateProjectData(project, manipulator, files, vars, macros, projectFile.getBaseDir(),
                        null, null, isNewProject, additionalComponents.isEmpty(), generatedTargets, generatedTargets,
                        generatedGroups, generatedPbxTargets);

    for (AdditionalComponent additionalComponent : additionalComponents) {
      allFiles.addAll(additionalComponent.myFiles);
      List<Target> currentGeneratedTargets = new SmartList<>();
      // Each component sees all targets generated so far, so it can extend an earlier target by
      // name or identifier. Its own new targets are appended after the earlier ones.
      additionalComponent.generateProjectData(project, projectFile.getBaseDir(), vars, manipulator, isNewProject,
                                              generatedTargets, currentGeneratedTargets, generatedGroups, generatedPbxTargets);
      generatedTargets.addAll(currentGeneratedTargets);
      // A component with a product build phase injection is expected to have exactly one injection
      // and exactly one target. The target identifier is resolved later in
      // updateTargetDependencies.
      if (additionalComponent.productBuildPhaseInjections != null && additionalComponent.productBuildPhaseInjections.size() > 0) {
        LOG.assertTrue(additionalComponent.productBuildPhaseInjections.size() == 1);
        LOG.assertTrue(currentGeneratedTargets.size() == 1);
        currentGeneratedTargets.get(0).targetIdentifierToBeInjectedInto = additionalComponent.productBuildPhaseInjections.get(0).getString("TargetIdentifier");
      }
    }
    // This second pass covers every file. Files already added are marked created and skipped.
    // Files deferred earlier, because some of their TargetIdentifiers had no target yet, are added
    // now that all targets exist.
    addFilesToTargets(manipulator, allFiles, projectFile.getBaseDir(), generatedGroups, generatedTargets, generatedPbxTargets);

    // The associated target from vars is linked only to the first generated target.
    if (!generatedTargets.isEmpty() && vars.get("__ASSOCIATEDTARGET__") != null) {
      processAssociatedTarget(manipulator, platform, generatedTargets.get(0), (PBXTarget)vars.get("__ASSOCIATEDTARGET__"));
    }

    updateTargetDependencies(manipulator, platform, generatedTargets);

    projectFile.save();
    manipulator.firePendingNotifications();
    return new File(projectFile.getXcodeProjFile().getPath());
  }

  private void processAssociatedTarget(@NotNull PBXProjectFileManipulator manipulator, @Nullable ApplePlatform platform, @NotNull Target generatedTarget, @NotNull PBXTarget associatedTarget) {
    // Each flag counts only when it is literally Boolean.TRUE, so an absent or null flag is
    // treated as false.
    Plist targetSpec = getAssociatedTargetSpec();
    if (targetSpec == null) return;

    if(targetSpec.getBoolean("AssociatedTargetIsTargetToBeTested") == Boolean.TRUE) {
      addTargetToBeTested(manipulator, generatedTarget, associatedTarget);
    }
    if(targetSpec.getBoolean("AssociatedTargetNeedsProductBuildPhaseInjection") == Boolean.TRUE) {
      injectBuildPhases(manipulator, platform, associatedTarget, (PBXNativeTarget) generatedTarget.pbxTarget);
    }
    if(targetSpec.getBoolean("AssociatedTargetIsDependent") == Boolean.TRUE) {
      manipulator.addTargetDependency(associatedTarget, generatedTarget.pbxTarget);
    }
  }

  private static void injectBuildPhases(@NotNull PBXProjectFileManipulator manipulator, @Nullable ApplePlatform platform, @NotNull PBXTarget associatedTarget, @NotNull PBXNativeTarget generatedTarget) {
    // Without a product reference there is nothing to inject. Product type injections take
    // precedence; the file type's embedding injections are used only when the product type has
    // none, and only those carry copy attributes.
    PBXFileReference productReference = generatedTarget.getProductReference();
    if (productReference == null) return;

    AppleProductType productType = generatedTarget.getProductType(platform);
    if (productType != null) {
      List<Dictionary> injections = productType.getBuildPhaseInjections();
      for (Dictionary injection : injections) {
        injectBuildPhase(manipulator, associatedTarget, productReference, null, injection);
      }
      if (!injections.isEmpty()) {
        return;
      }
    }

    AppleFileType fileType = productReference.getFileType();
    if (fileType != null) {
      for (Dictionary injection : fileType.getBuildPhaseInjectionsWhenEmbedding()) {
        injectBuildPhase(manipulator, associatedTarget, productReference, fileType, injection);
      }
    }
  }

  private static void injectBuildPhase(@NotNull PBXProjectFileManipulator manipulator, @NotNull PBXTarget associatedTarget, @NotNull PBXFileReference productReference, @Nullable AppleFileType fileType, @NonNls @NotNull Dictionary injection) {
    // Entries without BuildPhase are ignored. Phases other than Copy Files just add the product
    // reference to the associated target's phase of that type.
    String buildPhase = injection.getString("BuildPhase");
    if (buildPhase == null) {
      return;
    }

    PBXBuildPhase.PhaseType phaseType = PBXBuildPhase.Type.fromName(buildPhase);
    if (phaseType != PBXBuildPhase.Type.COPY_FILES) {
      manipulator.addToTarget(associatedTarget, productReference, phaseType);
      return;
    }

    final Object dstSubFolderSpec = injection.get("DstSubFolderSpec");
    // Reuses the first Copy Files phase whose dstSubfolderSpec equals the injection's. If the
    // injection has no spec, any Copy Files phase qualifies. A new phase is created only when none
    // matches.
    List<PBXBuildPhase> phases = associatedTarget.getBuildPhases(PBXBuildPhase.Type.COPY_FILES,
                                                                 buildPhaseCandidate -> dstSubFolderSpec == null || dstSubFolderSpec.equals(buildPhaseCandidate.get("dstSubfolderSpec")));

    PBXBuildPhase phase;
    if (phases.size() > 0) {
      phase = phases.get(0);
    }
    else {
      @NonNls Map<String, Object> properties = new HashMap<>();
      if (dstSubFolderSpec != null) {
        properties.put("dstSubfolderSpec", dstSubFolderSpec);
      }
      if (injection.containsKey("DstPath")) {
        properties.put("dstPath", injection.get("DstPath"));
      }
      if (injection.containsKey("Name")) {
        properties.put("name", injection.get("Name"));
      }
      if (injection.containsKey("RunOnlyForDeploymentPostprocessing")) {
        // The boolean is stored as a "1" or "0" string. Anything other than Boolean.TRUE,
        // including a missing value, becomes "0".
        properties.put("runOnlyForDeploymentPostprocessing", injection.get("RunOnlyForDeploymentPostprocessing") == Boolean.TRUE ? "1" : "0" );
      }
      phase = manipulator.addBuildPhase(phaseType, properties, associatedTarget);
    }
    PBXBuildFile file = manipulator.addToBuildPhase(associatedTarget, phase, productReference);
    // Copy attributes come from the embedding file type's flags. The settings dictionary is
    // attached only when at least one flag is set.
    if (fileType != null) {
      PBXDictionary settings = new PBXDictionary(associatedTarget.getFile());
      List<String> attributes = new LinkedList<>();
      if (fileType.getValidateOnCopy()) {
        attributes.add("ValidateOnCopy");
      }
      if (fileType.getRemoveHeadersOnCopy()) {
        attributes.add("RemoveHeadersOnCopy");
      }
      if (fileType.getCodeSignOnCopy()) {
        attributes.add("CodeSignOnCopy");
      }
      if (!attributes.isEmpty()) {
        settings.setAttribute("ATTRIBUTES", attributes);
        file.setAttribute("settings", settings);
      }
    }
  }

  /**
   * Numeric entries are indices into the combined target list, and repeats are removed first. For
   * example, targetDependencies [1, 1] adds one dependency on targets.get(1). Dependencies make
   * this target depend on the indexed target, and dependents make the indexed target depend on
   * this one. Product lists work the same way through addProductDependency.
   */
  private static void updateTargetDependencies(@NotNull PBXProjectFileManipulator manipulator, @Nullable ApplePlatform platform, @NotNull List<Target> targets) {
    for (Target eachTarget : targets) {
      ContainerUtil.removeDuplicates(eachTarget.targetDependencies);
      for (Long eachDependency : eachTarget.targetDependencies) {
        manipulator.addTargetDependency(eachTarget.pbxTarget, targets.get(eachDependency.intValue()).pbxTarget);
      }
      Target targetTobeTested = findTargetById(targets, eachTarget.targetIdentifierToBeTested);
      if (targetTobeTested != null) {
        addTargetToBeTested(manipulator, eachTarget, targetTobeTested.pbxTarget);
      }
      // An injection target gets this target's product injected into its build phases and also
      // gains a dependency on this target.
      Target targetToBeInjectedInto = findTargetById(targets, eachTarget.targetIdentifierToBeInjectedInto);
      if (targetToBeInjectedInto != null) {
        injectBuildPhases(manipulator, platform, targetToBeInjectedInto.pbxTarget, (PBXNativeTarget) eachTarget.pbxTarget);
        manipulator.addTargetDependency(targetToBeInjectedInto.pbxTarget, eachTarget.pbxTarget);
      }
      ContainerUtil.removeDuplicates(eachTarget.dependents);
      for (Long eachDependent : eachTarget.dependents) {
        manipulator.addTargetDependency(targets.get(eachDependent.intValue()).pbxTarget, eachTarget.pbxTarget);
      }
      ContainerUtil.removeDuplicates(eachTarget.productDependencies);
      for (Long eachDependency : eachTarget.productDependencies) {
        manipulator.addProductDependency(eachTarget.pbxTarget, targets.get(eachDependency.intValue()).pbxTarget);
      }
      ContainerUtil.removeDuplicates(eachTarget.productDependents);
      for (Long eachDependent : eachTarget.productDependents) {
        manipulator.addProductDependency(targets.get(eachDependent.intValue()).pbxTarget, eachTarget.pbxTarget);
      }
    }
  }

  /**
   * Always adds a dependency from the test target to the tested target. Tested executables get
   * per-configuration settings: UI test targets get TEST_TARGET_NAME, and other targets get
   * BUNDLE_LOADER and TEST_HOST. A tested native non-executable instead has its product linked in
   * the test target's Frameworks phase.
   */
  private static void addTargetToBeTested(@NotNull PBXProjectFileManipulator manipulator, @NotNull Target eachTarget, @NotNull PBXTarget targetToBeTested) {
    manipulator.addTargetDependency(eachTarget.pbxTarget, targetToBeTested);
    if (targetToBeTested instanceof PBXNativeTarget) {
      PBXNativeTarget nativeTarget = (PBXNativeTarget)targetToBeTested;
      if (nativeTarget.isExecutable()) {
        for (XCBuildConfiguration eachTargetConfiguration : eachTarget.pbxTarget.getBuildConfigurations()) {
          XCBuildConfiguration toBeTestedConfiguration = nativeTarget.findSimilarOfPreferredConfiguration(eachTargetConfiguration);
          if (toBeTestedConfiguration != null) {
            PBXTarget target = eachTargetConfiguration.getTarget();
            if (target != null && target.isXCUITestTests()) {
              PBXTarget toBeTestedTarget = toBeTestedConfiguration.getTarget();
              if (toBeTestedTarget != null) {
                BuildSetting testTargetName = XCBuildSettings.getRawBuildSettings(eachTargetConfiguration).getBuildSetting("TEST_TARGET_NAME");
                testTargetName.setUnresolvedString(toBeTestedTarget.getName());
                manipulator.setBuildSetting(eachTargetConfiguration, testTargetName);
              }
            } else {
              String executable = XCBuildSettings.getRawBuildSettings(toBeTestedConfiguration).getBuildSetting("EXECUTABLE_PATH").getString();
              if (executable != null) {
                BuildSetting bundleLoader = XCBuildSettings.getRawBuildSettings(eachTargetConfiguration).getBuildSetting("BUNDLE_LOADER");
                // For example, an EXECUTABLE_PATH of "App.app/App" gives BUNDLE_LOADER
                // "$(BUILT_PRODUCTS_DIR)/App.app/App", and TEST_HOST then refers to that value.
                bundleLoader.setUnresolvedValue("$(BUILT_PRODUCTS_DIR)/" + executable);
                manipulator.setBuildSetting(eachTargetConfiguration, bundleLoader);
                BuildSetting testHost = XCBuildSettings.getRawBuildSettings(eachTargetConfiguration).getBuildSetting("TEST_HOST");
                testHost.setUnresolvedString("$(BUNDLE_LOADER)");
                manipulator.setBuildSetting(eachTargetConfiguration, testHost);
              }
            }
          }
        }
      }
      else {
        PBXFileReference reference = nativeTarget.getProductReference();
        if (reference != null) {
          manipulator.addToTarget(eachTarget.pbxTarget, reference, PBXBuildPhase.Type.FRAMEWORKS);
        }
      }
    }
  }

  /**
   * Returns null for a null identifier. Otherwise it returns the first target whose identifier
   * matches, by list order.
   */
  @Nullable
  private static Target findTargetById(List<Target> targets, @Nullable String identifierToBeTested) {
    if (identifierToBeTested == null) {
      return null;
    }
    for (Target eachOther : targets) {
      if (Objects.equals(eachOther.targetIdentifier, identifierToBeTested)) {
        return eachOther;
      }
    }
    return null;
  }

  /**
   * Collects target and project settings from every template and option unit into Target objects.
   * It then decides where project-level configuration goes, creates the targets, adds the files
   * whose targets are available and records dependents on the first target. The targets it
   * produces are appended to generatedTargetsResult.
   */
  protected void generateProjectData(@NotNull Project project, PBXProjectFileManipulator manipulator, Collection<FileInfo> files,
                                     Map<String, Object> vars, Map<String, String> macros, VirtualFile projectBaseDir,
                                     List<String> dependents, List<String> productDependents,
                                     boolean isNewProject, boolean isForceRoot,
                                     @NotNull List<Target> allGeneratedTargets,
                                     @NotNull List<Target> generatedTargetsResult,
                                     @NotNull Map<String, PBXGroup> generatedGroups,
                                     @NotNull List<PBXTarget> generatedPbxTargetsResult) {
    // A pseudo-target that collects project-level Configurations and SharedSettings. It is never
    // created as a real target.
    Target projectTarget = new Target("__project__");
    ArrayList<Target> targets = new ArrayList<>();
    final Processor<Map<String, Object>> targetProcessor = new Processor<Map<String, Object>>() {
      @Override
      public boolean process(@NonNls Map<String, Object> map) {
        @NonNls Map<String, Object> projectMap = (Map<String, Object>)map.get("Project");
        if (projectMap != null) {
          // Configurations are merged by name. The factory map creates an empty settings map for
          // each new configuration name.
          Map<String, Map<String, Object>> projectConfigurations = (Map<String, Map<String, Object>>)projectMap.get("Configurations");
          if (projectConfigurations != null) {
            for (String name : projectConfigurations.keySet()) {
              projectTarget.configurations.get(name).putAll(projectConfigurations.get(name));
            }
          }
          fillTargetConfigurationsAndSharedSettings(projectMap, projectTarget);

          // SDK is written into every project configuration known at this point. A configuration
          // added by a later template does not get it.
          String sdk = (String)projectMap.get("SDK");
          if (sdk != null) {
            for (Map.Entry<String, Map<String, Object>> each: projectTarget.configurations.entrySet()) {
              each.getValue().put("SDKROOT", sdk);
            }
          }
        }

        List<Map<String, Object>> targetMaps = (List<Map<String, Object>>)map.get("Targets");
        if (targetMaps != null) {
          for (@NonNls Map<String, Object> targetMap : targetMaps) {
            // Names are substituted with null vars, so only macros apply here.
            String name = (String)targetMap.get("Name");
            if (name != null) {
              name = XcodeTemplateUtil.substituteMacros(project, name, macros, null);
            } else {
              // If there's no "Name" key in target map than this map defines additional properties for the most recently declared target
              if (targets.isEmpty()) {
                name = ContainerUtil.getLastItem(allGeneratedTargets).name;
              } else {
                // A nameless target map is expected to extend a single target declared in this
                // same generation.
                LOG.assertTrue(targets.size() == 1);
                name = targets.get(0).name;
              }
            }
            String targetIdentifier = (String)targetMap.get("TargetIdentifier");
            // A target found among earlier generations is moved into this generation, so later
            // settings and phases here apply to it.
            Target target = getOrCreateTarget(name, targetIdentifier, allGeneratedTargets, targets);
            target.name = name;
            String targetType = (String)targetMap.get("TargetType");
            if (targetType != null) {
              target.targetType = targetType;
            }
            if (targetIdentifier != null) {
              target.targetIdentifier = targetIdentifier;
            }
            String targetIdentifierToBeTested = (String)targetMap.get("TargetIdentifierToBeTested");
            if (targetIdentifierToBeTested != null) {
              target.targetIdentifierToBeTested = targetIdentifierToBeTested;
            }
            String productType = (String)targetMap.get("ProductType");
            if (productType != null) {
              target.productType = productType;
            }
            String buildToolPath = (String)targetMap.get("BuildToolPath");
            if (buildToolPath != null) {
              target.buildToolPath = buildToolPath;
            }
            String buildToolArgsString = (String)targetMap.get("BuildToolArgsString");
            if (buildToolArgsString != null) {
              target.buildToolArgsString = buildToolArgsString;
            }
            // Concrete defaults to TRUE and is combined with OR, so once any map marks a target
            // concrete it stays concrete. For example, Concrete false followed by a map without
            // the key gives true.
            target.concrete |= (Boolean)targetMap.getOrDefault("Concrete", Boolean.TRUE);

            fillTargetConfigurationsAndSharedSettings(targetMap, target);

            // Phases are keyed by Class. A later phase of the same Class merges into the same map
            // and resets its file list. Keys are decapitalized, and "YES" or "NO" become "1" or
            // "0". For example, RunOnlyForDeploymentPostprocessing "NO" becomes
            // runOnlyForDeploymentPostprocessing "0".
            List<Map<String, Object>> buildPhases = (List<Map<String, Object>>)targetMap.get("BuildPhases");
            if (buildPhases != null) {
              for (@NonNls Map<String, Object> buildPhase : buildPhases) {
                String _class = (String)buildPhase.get("Class");
                @NonNls Map<String, Object> phaseMap = target.buildPhases.get(_class);
                for (@NonNls String s : buildPhase.keySet()) {
                  if ("Class".equals(s)) continue;
                  @NonNls Object v = buildPhase.get(s);
                  if (v instanceof String) {
                    @NonNls String s1 = (String)v;
                    if ("YES".equals(s1)) {
                      v = "1";
                    }
                    else if ("NO".equals(s1)) {
                      v = "0";
                    }
                  }
                  phaseMap.put(StringUtil.decapitalize(s), v);
                }

                phaseMap.put("files", new ArrayList<>());
                phaseMap.put("buildActionMask", "2147483647");
              }
            }
            // Dependencies hold indices into the combined target list, resolved in
            // updateTargetDependencies.
            List<Long> dependencies = (List<Long>)targetMap.get("Dependencies");
            if (dependencies != null) {
              target.targetDependencies.addAll(dependencies);
            }
            List<Long> productDependencies = (List<Long>)targetMap.get("ProductDependencies");
            if (productDependencies != null) {
              target.productDependencies.addAll(productDependencies);
            }
            List<String> frameworks = (List<String>)targetMap.get("Frameworks");
            if (frameworks != null) {
              target.frameworks.addAll(frameworks);
            }
            List<String> otherFrameworks = (List<String>)targetMap.get("OtherFrameworks");
            if (otherFrameworks != null) {
              target.otherFrameworks.addAll(otherFrameworks);
            }
          }
        }

        // Both callers ignore this return value.
        return false;
      }

      // Configurations are merged by name. SharedSettings are kept on the target and also copied
      // into every configuration that exists at this point.
      private void fillTargetConfigurationsAndSharedSettings(@NonNls Map<String, Object> targetMap, Target target) {
        Map<String, Map<String, Object>> configurations = (Map<String, Map<String, Object>>)targetMap.get("Configurations");
        if (configurations != null) {
          for (Map.Entry<String, Map<String, Object>> each: configurations.entrySet()) {
            target.configurations.get(each.getKey()).putAll(each.getValue());
          }
        }

        Map<String, Object> sharedSettings = (Map<String, Object>)targetMap.get("SharedSettings");
        if (sharedSettings != null) {
          target.sharedSettings.putAll(sharedSettings);
          for (Map.Entry<String, Map<String, Object>> each: target.configurations.entrySet()) {
            each.getValue().putAll(sharedSettings);
          }
        }
      }
    };

    // accumulate info
    processRecursively(template -> {
      Map<String, Object> props = template.getProps();
      forEveryUnit(props, vars, targetProcessor);
      // apply current target content too
      targetProcessor.process(props);
      return true;
    });
    ApplePlatform platform = getPlatform();
    // apply configurations
    if (isNewProject) {
      // project created, apply configuration on project level, target level is default
      boolean isRoot = isForceRoot || isFirstConcreteTarget(allGeneratedTargets, targets);
      if (isRoot) {
        for (String eachKey : projectTarget.configurations.keySet()) {
          Map<String, Object> map = projectTarget.configurations.get(eachKey);
          processConfigurationProperties(project, map, vars, macros);
          manipulator.addConfiguration(eachKey, map, null);
        }
      } else if (platform != null && platform.isWatch()) {
        for (Target eachTarget : targets) {
          for (Map.Entry<String, Map<String, Object>> eachTargetConfiguration : eachTarget.configurations.entrySet()) {
            Object sdkRoot = projectTarget.configurations.get(eachTargetConfiguration.getKey()).get("SDKROOT");
            if ("watchos".equals(sdkRoot)) {
              @NonNls Map<String, Object> configurationValue = eachTargetConfiguration.getValue();
              configurationValue.put("SDKROOT", sdkRoot);
              @NonNls Object target = projectTarget.configurations.get(eachTargetConfiguration.getKey()).get("WATCHOS_DEPLOYMENT_TARGET");
              if (target != null) {
                configurationValue.put("WATCHOS_DEPLOYMENT_TARGET", target);
              }
            }
          }
          eachTarget.sharedSettings.putAll(projectTarget.sharedSettings);
        }
      }
    } else {
      // project exists, apply configuration on target level only
      for (Target eachTarget : targets) {
        for (Map.Entry<String, Map<String, Object>> eachTargetConfiguration : eachTarget.configurations.entrySet()) {
          eachTargetConfiguration.getValue().putAll(projectTarget.configurations.get(eachTargetConfiguration.getKey()));

          eachTargetConfiguration.getValue().putAll(projectTarget.sharedSettings);
        }

        eachTarget.sharedSettings.putAll(projectTarget.sharedSettings);
      }
    }

    // create targets
    List<PBXTarget> pbxTargets = populateTargets(project, targets, manipulator, vars, macros, platform);

    generatedPbxTargetsResult.addAll(pbxTargets);
    // add files to targets
    addFilesToTargets(manipulator, files, projectBaseDir, generatedGroups, targets, pbxTargets);
    //dependants
    Target firstTarget = ContainerUtil.getFirstItem(targets);
    // Dependent numbers arrive as strings and are stored as indices on this generation's first
    // target. A non-numeric entry makes Long.parseLong throw.
    if (firstTarget != null) {
      if (dependents != null) {
        for (String dependantNumber : dependents) {
          firstTarget.dependents.add(Long.parseLong(dependantNumber));
        }
      }
      if (productDependents != null) {
        for (String productDependent : productDependents) {
          firstTarget.productDependents.add(Long.parseLong(productDependent));
        }
      }
    }

    generatedTargetsResult.addAll(targets);
  }

  /**
   * For each file not yet created, finds or creates the top-level group, then nested groups from
   * groupPath. It maps a DeveloperDir source tree and picks the target PBXTargets, either the
   * TargetIdentifiers matches or all pbxTargets. The file is then added, and headers in a
   * framework's Headers phase are marked Public.
   */
  private static void addFilesToTargets(@NotNull PBXProjectFileManipulator manipulator, @NotNull Collection<FileInfo> files, @NotNull VirtualFile projectBaseDir, @NotNull Map<String, PBXGroup> generatedGroups, @NotNull List<Target> targets, @NotNull List<PBXTarget> pbxTargets) {
    for (FileInfo _file : files) {
      if (_file.created) {
        continue;
      }

      PBXGroup pbxGroup = createRootGroupIfNeeded(manipulator, projectBaseDir, _file.file, generatedGroups);
      if (_file.groupPath != null) {
        for (String each : _file.groupPath) {
          // A group gets an associated path only when a directory of that name exists under the
          // parent group's resolved path. Otherwise the group is logical only.
          String associatedPath = new File(pbxGroup.resolvePath(), each).isDirectory() ? each : null;
          pbxGroup = manipulator.addGroup("<group>", each, associatedPath, pbxGroup);
        }
      }

      String path = _file.file.getPath();
      String sourceTree = null;
      if (_file.sourceTree != null) {
        // For DeveloperDir, the path stored in FileInfo replaces the file's disk path and the
        // source tree becomes DEVELOPER_DIR.
        if ("DeveloperDir".equals(_file.sourceTree)) {
          sourceTree = "DEVELOPER_DIR";
          path = _file.path;
        }
        else {
          throw new IllegalArgumentException("Unknown sourceTree: " + _file.sourceTree);
        }
      }

      List<PBXTarget> targetsToAdd;
      if (_file.targetIdentifiers != null) {
        //noinspection unchecked
        List<Target> concreteTargets = ContainerUtil.filter(targets, candidate -> candidate.concrete);
        // Identifiers are matched among concrete targets, and each match's position is used as an
        // index into pbxTargets. For example, concrete [App "app", Tests "tests"] with pbxTargets
        // [pApp, pTests] and identifiers ["tests"] gives [pTests].
        targetsToAdd = concreteTargets.stream()
          .filter(t -> _file.targetIdentifiers.contains(t.targetIdentifier))
          .mapToInt(t -> concreteTargets.indexOf(t))
          .mapToObj(index -> pbxTargets.get(index))
          .collect(Collectors.toList());

        if (targetsToAdd.size() < _file.targetIdentifiers.size()) {
          // not all targets have been (yet) built, will be done later
          continue;
        }
      } else {
        targetsToAdd = pbxTargets;
      }
      // The file is marked created before it is added, so later passes skip it even if a target is
      // added afterwards.
      _file.created = true;
      PBXBuildPhase.PhaseType phaseType = null;

      PBXTarget[] targetArray = targetsToAdd.toArray(PBXTarget.EMPTY_ARRAY);
      // Only a single-target file can get a forced phase. Man pages, and headers whose target has
      // no Headers phase, go into Copy Files. Otherwise the phase is left null for addFile to
      // decide.
      if (targetArray.length == 1) {
        PBXTarget target = targetArray[0];
        AppleFileType type = AppleFileTypeManager.getInstance().findFileTypeByFilename(new File(path).getName());
        if (type != null) {
          if ("xcode.lang.man".equals(type.getLanguage()) || (type.isHeader() && target.getBuildPhase(PBXBuildPhase.Type.HEADERS) == null)) {
            phaseType = PBXBuildPhase.Type.COPY_FILES;
          }
        }
      }
      PBXProjectFileManipulator.AddResult result = manipulator.addFile(path, targetArray, pbxGroup, false, sourceTree, phaseType, false);
      AppleFileType fileType = result.getFileType();
      // The Public attribute is applied only to build files in a framework target's Headers phase.
      // Header build files in other targets are left untouched.
      if (fileType != null && fileType.isHeader()) {
        PBXDictionary settings = new PBXDictionary(pbxGroup.getFile());
        @NonNls SmartList<String> attributes = new SmartList<>("Public");
        settings.setAttribute("ATTRIBUTES", attributes);
        result.getReference().findBuildFiles().stream()
          .filter(it -> {
            PBXTarget target1 = it.getTarget();
            return target1 != null && target1.isFramework() && it.getPhaseType() == PBXBuildPhase.Type.HEADERS;
          })
          .forEach(it -> it.setAttribute("settings", settings));
      }
    }
  }

  private static boolean isFirstConcreteTarget(@NotNull List<Target> allTargets, @NotNull ArrayList<Target> newTargets) {
    // True only when no earlier target is concrete and this generation has exactly one target,
    // which is concrete.
    return allTargets.stream().noneMatch(it -> it.concrete) && newTargets.size() == 1 && newTargets.get(0).concrete;
  }

  private static Target getOrCreateTarget(@NotNull String name, @Nullable String targetIdentifier, @NotNull List<Target> allGeneratedTargets, @NotNull List<Target> currentTargets) {
    // A candidate matches by identifier when one is given, or otherwise by equal name. Earlier
    // generations are searched first and a match there is moved into this generation. Only then is
    // the current list searched, and a new target is created when neither has a match.
    Function<Target, Boolean> matches = candidate -> ((targetIdentifier != null && targetIdentifier.equals(candidate.targetIdentifier)) || name.equals(candidate.name));
    for (Target target : allGeneratedTargets) {
      if (matches.fun(target)) {
        allGeneratedTargets.remove(target);
        currentTargets.add(target);

        return target;
      }
    }
    for (Target target : currentTargets) {
      if (matches.fun(target)) {
        return target;
      }
    }
    Target target = new Target(name);
    target.targetIdentifier = targetIdentifier;

    currentTargets.add(target);
    return target;
  }

  private static PBXGroup createRootGroupIfNeeded(PBXProjectFileManipulator manipulator, VirtualFile baseDir, File file, Map<String, PBXGroup> rootGroups) {
    // Walks up from the file until reaching baseDir, so the name ends up as the path element
    // directly below baseDir. For example, base /p and /p/App/Src/main.m give "App". A file placed
    // directly in /p gives its own name. One group is cached per name.
    String groupName = file.getParentFile().getName();
    for (File _file = file; !VfsUtilCore.pathEqualsTo(baseDir, _file.getPath()); _file = _file.getParentFile()) {
      groupName = _file.getName();
    }
    PBXGroup group = rootGroups.get(groupName);
    if (group == null) {
      group = manipulator.addGroup("<group>", null, groupName, null, true);
      rootGroups.put(groupName, group);
    }
    return group;
  }

  /**
   * Legacy targets are always created from their substituted build tool path and arguments. Other
   * targets are created only when concrete. Configurations, build phases and frameworks are added
   * to each created target. The result holds created targets in list order.
   */
  private static List<PBXTarget> populateTargets(@NotNull Project project, List<Target> targets, PBXProjectFileManipulator manipulator, Map<String, Object> values, Map<String, String> macros, @Nullable ApplePlatform platform) {
    List<PBXTarget> result = new ArrayList<>();
    for (Target target : targets) {
      if ("Legacy".equals(target.targetType)) {
        target.pbxTarget = manipulator.addLegacyTarget(target.name, XcodeTemplateUtil.substituteMacros(project, target.buildToolPath, macros, values),
                                                       XcodeTemplateUtil.substituteMacros(project, target.buildToolArgsString, macros, values));
      }
      else {
        if (!target.concrete) {
          // non-concrete targets are not created
          continue;
        }
        processConfigurationProperties(project, target.sharedSettings, values, macros);
        target.pbxTarget = manipulator.addNativeTarget(target.name, target.productType, target.sharedSettings, platform);
      }

      result.add(target.pbxTarget);

      for (String configurationName : target.configurations.keySet()) {
        Map<String, Object> configurationProperties = target.configurations.get(configurationName);
        processConfigurationProperties(project, configurationProperties, values, macros);
        manipulator.addConfiguration(configurationName, configurationProperties, target.pbxTarget);
      }

      for (String buildPhase : target.buildPhases.keySet()) {
        Map<String, Object> buildPhaseProperties = target.buildPhases.get(buildPhase);
        Map<String, Object> _map = new HashMap<>();
        // Keys are decapitalized again, so a key already in lower case is unchanged.
        for (String key : buildPhaseProperties.keySet()) {
          _map.put(StringUtil.decapitalize(key), buildPhaseProperties.get(key));
        }
        manipulator.addBuildPhase(PBXBuildPhase.Type.fromName(buildPhase), _map, target.pbxTarget);
      }

      // Repeated frameworks can occur when a template's props are processed twice, so they are
      // de-duplicated before being added.
      ContainerUtil.removeDuplicates(target.frameworks);
      for (String framework : target.frameworks) {
        manipulator.addFramework(framework, target.pbxTarget);
      }
      ContainerUtil.removeDuplicates(target.otherFrameworks);
      for (String otherFramework : target.otherFrameworks) {
        manipulator.addOtherFramework(otherFramework);
      }
    }
    return result;
  }

  private static void processConfigurationProperties(@NotNull Project project,
                                                     Map<String, Object> configurationProperties,
                                                     Map<String, Object> values, Map<String, String> macros) {
    // Only string values are changed, and only existing keys are replaced, so the map is not
    // structurally modified during iteration.
    for (String key : configurationProperties.keySet()) {
      Object v = configurationProperties.get(key);
      if (v instanceof String) {
        v = XcodeTemplateUtil.substituteMacros(project, (String)v, macros, values);

        // convert e.g. "OTHER_LDFLAGS=-lc++ -lSystem" into multiple values
        if ("OTHER_LDFLAGS".equals(key) || "FRAMEWORK_SEARCH_PATHS".equals(key) || "GCC_PREPROCESSOR_DEFINITIONS".equals(key)) {
          // Splits only when a space occurs after the first character. For example, "-lc++
          // -lSystem" becomes ["-lc++", "-lSystem"], while a value starting with a space stays a
          // single string.
          if (((String)v).indexOf(' ') > 0) {
            v = StringUtil.split((String)v, " ");
          }
        }
        configurationProperties.put(key, v);
      }
    }
  }

  /**
   * Gathers everything, then rebuilds each node file from scratch in insertion order with indent
   * 0. It returns one FileInfo per file. All files in a call share one UUID macro. Each file gets
   * its own copy of the macros, so FILENAME and "*" do not leak between files.
   */
  private Collection<FileInfo> populateInner(@NotNull Project project, File directory, Map<String, Object> vars, Map<String, String> macros, List<AdditionalComponent> components) throws IOException {
    ArrayList<Map<String, Object>> defs = new ArrayList<>();
    Map<File, Node> nodes = new LinkedHashMap<>();
    gatherEverything(project, directory, vars, macros, defs, nodes, components);

    // apply nodes
    XcodeTemplateUtil.putMacro("UUID", XcodeTemplateUtil.generateUuid(), macros);
    String plistExtension = PlistFileType.INSTANCE.getDefaultExtension();

    List<FileInfo> result = new ArrayList<>();
    for (File file : nodes.keySet()) {
      Map<String, String> _macros = new HashMap<>(macros);
      XcodeTemplateUtil.putMacro("FILENAME", file.getName(), _macros);
      // The base name is escaped with '_' through BuildSettingFormat.escape, for use where an
      // identifier is needed.
      XcodeTemplateUtil.putMacro("FILEBASENAMEASIDENTIFIER", BuildSettingFormat.escape(FileUtilRt.getNameWithoutExtension(file.getName()), '_', true, false), _macros);
      XcodeTemplateUtil.putMacro("FILEBASENAME", FileUtilRt.getNameWithoutExtension(file.getName()), _macros);
      // The file is deleted first so that applyContent starts from an empty file and writes fresh
      // content.
      if (!FileUtil.delete(file)) {
        throw new IOException("Cannot delete " + file);
      }
      result.add(applyContent(project, file, nodes.get(file), defs, 0, _macros, vars));
      // Files with the plist extension are rewritten after assembly so their text is reformatted
      // by the system serializer.
      if (FileUtilRt.getExtension(file.getName()).equals(plistExtension)) {
        normalizePlist(file);
      }
    }
    return result;
  }

  /**
   * Round-trips the file through Foundation. The text is turned into UTF-8 data, parsed as a
   * property list, serialized again as XML and written back. The created string is released and
   * the autorelease pool drained at the end.
   */
  private static void normalizePlist(@NotNull File file) throws IOException {
    // Local names for the Foundation constants passed to the calls below.
    int NSUTF8StringEncoding = 4;
    int NSPropertyListXMLFormat_v1_0 = 100;
    Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
    ID data = Foundation.invoke(Foundation.nsString(FileUtil.loadFile(file)), "dataUsingEncoding:", NSUTF8StringEncoding);
    ID plist = Foundation.invoke("NSPropertyListSerialization", "propertyListWithData:options:format:error:", data, 0, 0, 0);
    data = Foundation.invoke("NSPropertyListSerialization", "dataWithPropertyList:format:options:error:", plist, NSPropertyListXMLFormat_v1_0, 0, 0);
    ID string = Foundation.invoke(Foundation.invoke("NSString", "alloc"), "initWithData:encoding:", data, NSUTF8StringEncoding);
    String text = Foundation.toStringViaUTF8(string);
    LOG.assertTrue(text != null);
    FileUtil.writeToFile(file, text);
    Foundation.invoke(string, "release");
    pool.drain();
  }

  /**
   * Handles top-level Nodes first, then those of the props and of each selected option unit
   * through forEveryUnit. Nodes repeated this way reuse existing tree nodes.
   */
  private static void withEveryNode(@Nullable Project project, @NotNull @NonNls Map<String, Object> props, @NotNull Map<String, Object> vars,
                                    @NotNull File dst, @NotNull Map<String, String> macros, @NotNull PairProcessor<String, File> processor) {
    List<String> nodes = (List<String>)props.get("Nodes");
    processNodes(project, dst, macros, vars, processor, nodes);

    forEveryUnit(props, vars, map -> {
      List<String> nodes1 = (List<String>)map.get("Nodes");
      processNodes(project, dst, macros, vars, processor, nodes1);
      return false;
    });
  }

  /**
   * Runs the processor on props itself, subject to its RequiredOptions. A mismatch between a
   * top-level RequiredOptions value and the var, compared by toString, stops option handling. Each
   * option's value comes from vars or its Default. Variables keyed by that value are merged into
   * vars, and the selected Units, a map or a list of maps, are processed. Override and
   * ConditionalOverride then write back to vars, so later options and later passes see them.
   */
  private static void forEveryUnit(@NotNull @NonNls Map<String, Object> props, @NotNull Map<String, Object> vars, @NotNull Processor<Map<String, Object>> fun) {
    _doWithUnit(props, vars, fun);

    Map<String, Object> requiredOptions = (Map<String, Object>)props.get("RequiredOptions");
    if (requiredOptions != null) {
      for (String key : requiredOptions.keySet()) {
        Object o = vars.get(key);
        if (!requiredOptions.get(key).toString().equals(o.toString())) {
          return;
        }
      }
    }

    List<Map<String, Object>> options = (List<Map<String, Object>>)props.get("Options");
    if (options != null) {
      for (@NonNls Map<String, Object> option : options) {
        String identifier = (String)option.get("Identifier");
        Object value = vars.get(identifier);
        if (value == null) {
          value = option.get("Default");
        }
        // A missing value and missing default give "" as the lookup key for Variables and Units.
        String stringValue = value == null ? "" : value.toString();
        Object variables = option.get("Variables");
        if (variables != null) {
          Object optionVariables = ((Map<String, String>)variables).get(stringValue);
          if (optionVariables != null) {
            vars.putAll((Map<String, String>)optionVariables);
          }
        }
        Map<String, Object> units = (Map<String, Object>)option.get("Units");
        if (units != null) {
          Object optionMap = units.get(stringValue);
          if (optionMap instanceof Map) {
            _doWithUnit((Map<String, Object>)optionMap, vars, fun);
          } else if (optionMap instanceof List) {
            List optionsList = (List)optionMap;
            for (Object map: optionsList) {
              if (map instanceof Map) {
                _doWithUnit((Map<String, Object>)map, vars, fun);
              }
            }
          }
        }
        String override = (String)option.get("Override");
        if (override != null) {
          vars.put(identifier, override);
        }
        Map<String, Object> conditionalOverride = (Map<String, Object>)option.get("ConditionalOverride");
        if (conditionalOverride != null) {
          // Only the SwiftUIAppLifeCycle condition is handled here, and it always stores
          // FalseValue.
          if ("SwiftUIAppLifeCycle".equals(conditionalOverride.get("Condition"))) {
            vars.put(identifier, conditionalOverride.get("FalseValue"));
          }
        }
      }
    }
  }

  /**
   * A required option missing from values is set to the required value, so it also fixes that
   * option for later units. A present value that differs, compared as a string, skips the unit.
   * For example, required "true" matches Boolean.TRUE.
   */
  private static void _doWithUnit(@NonNls Map<String, Object> map, Map<String, Object> values, Processor<Map<String, Object>> fun) {
    Map<String, String> requiredOptions = (Map<String, String>)map.get("RequiredOptions");
    if (requiredOptions != null) {
      for (String requiredId : requiredOptions.keySet()) {
        Object value = values.get(requiredId);
        if (value == null) {
          values.put(requiredId, requiredOptions.get(requiredId));
        } else {
          if (!requiredOptions.get(requiredId).equals(value.toString())) return;
        }
      }
    }
    fun.process(map);
  }

  /**
   * The substituted node text up to its first colon names a file under dst. For example,
   * "main.m:imports" gives dst/main.m. The processor still receives the unsubstituted node string.
   */
  private static void processNodes(@NotNull Project project, File dst, Map<String, String> macros, Map<String, Object> vars, PairProcessor<String, File> processor, List<String> nodes) {
    if (nodes != null) {
      for (String node : nodes) {
        String result = XcodeTemplateUtil.substituteMacros(project, node, macros, vars);
        int colonNdx = result.indexOf(':');
        File nodeFile = new File(dst, colonNdx == -1 ? result : result.substring(0, colonNdx));
        processor.process(node, nodeFile);
      }
    }
  }

  /**
   * Visits ancestors depth-first, then the template itself, then its extensions. visitedIds
   * ensures each identifier is handled at most once, even with cycles or shared ancestors. An
   * unknown identifier is logged and skipped as if processed. A false result from the processor
   * stops the whole walk.
   */
  private boolean processRecursively(@NotNull String id, @NotNull Processor<XcodeProjectTemplate> processor, @NotNull Set<String> visitedIds) {
    if (!visitedIds.add(id)) {
      return true;
    }
    Pair<File, Map<String, Object>> info = myLookupMap.get(id);
    if (info == null) {
      LOG.warn("template " + id + " not found");
      return true;
    }
    @NonNls Map<String, Object> props = info.getSecond();
    Object ancestors = props.get("Ancestors");
    if (ancestors instanceof List) {
      for (String _id : (List<String>)ancestors) {
        if (!processRecursively(_id, processor, visitedIds)) {
          return false;
        }
      }
    }
    Xcode4ProjectTemplate template;
    if (getId().equals(id)) {
      // The own identifier reuses this instance. Other identifiers get a new template sharing the
      // same lookup and extension maps.
      template = this;
    }
    else {
      template = new Xcode4ProjectTemplate(info.getFirst().getPath(), props, myLookupMap, myExtensionMap);
    }
    if (!processor.process(template)) {
      return false;
    }
    List<String> extensions = myExtensionMap.get(template.getId());
    if (extensions != null) {
      for (String extension : extensions) {
        if (!processRecursively(extension, processor, visitedIds)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void processRecursively(@NotNull Processor<XcodeProjectTemplate> processor) {
    processRecursively(getId(), processor);
  }

  private void processRecursively(@NotNull String id, @NotNull Processor<XcodeProjectTemplate> processor) {
    // Each public walk starts with a fresh visited set.
    processRecursively(id, processor, new HashSet<>());
  }

  @NotNull
  private String getId() {
    // The Identifier prop is the key into the lookup and extension maps.
    return (String)getProps().get("Identifier");
  }

  @Override
  public void iterateOptions(@NotNull OptionConsumer consumer) {
    Map<String, Object[]> _options = new LinkedHashMap<>();
    Map<String, String> _overridden = new HashMap<>();
    processRecursively(template -> {
      Map<String, Object> props = template.getProps();
      List options = (List)props.get("Options");
      if (options != null) {
        for (Object o : options) {
          if (o instanceof Map) {
            @NonNls Map<String, Object> optionMap = (Map<String, Object>)o;
            try {
              String identifier = (String)optionMap.get("Identifier");
              String override = (String)optionMap.get("Override");
              if (override != null) {
                _overridden.put(identifier, override);
                _options.remove(identifier);
                continue;
              }
              Map<String, Object> conditionalOverride = (Map<String, Object>)optionMap.get("ConditionalOverride");
              if (conditionalOverride != null) {
                if ("SwiftUIAppLifeCycle".equals(conditionalOverride.get("Condition"))) {
                  _overridden.put(identifier, (String)conditionalOverride.get("FalseValue"));
                  _options.remove(identifier);
                }
                continue;
              }
              String typeString = (String)optionMap.get("Type");
              if (typeString == null) {
                continue;
              }
              OptionConsumer.Type type = OptionConsumer.Type.valueOf(StringUtil.toUpperCase(typeString));
              String stringDefault = (String)optionMap.get("Default");
              Object defaultValue = stringDefault;
              if (stringDefault != null) {
                switch (type) {
                  // Only checkbox defaults are converted to Boolean. Other types keep the default
                  // as a string.
                  case CHECKBOX:
                    defaultValue = Boolean.valueOf(stringDefault);
                    break;
                }
              }
              List<String> requiredOptions = null;
              Map<String, Object> requiredOptions1 = (Map<String, Object>)optionMap.get("RequiredOptions");
              // RequiredOptions names come from the option itself, or else from the template's
              // top-level RequiredOptions.
              if (requiredOptions1 != null) {
                requiredOptions = ContainerUtil.map(requiredOptions1.keySet(), s -> s);
              } else {
                Map<String, Object> requiredOptions2 = (Map<String, Object>)props.get("RequiredOptions");
                if (requiredOptions2 != null) {
                  requiredOptions = ContainerUtil.map(requiredOptions2.keySet(), s -> s);
                }
              }
              Map<String, String> value = new LinkedHashMap<>();
              // Popup choices come from Units, with each unit's Description as its label when
              // present, or else from the Values list with each value as its own label.
              if (type == OptionConsumer.Type.POPUP) {
                Map<String, Object> units = (Map<String, Object>)optionMap.get("Units");
                if (units != null) {
                  units.forEach((optValue, optPlist) -> {
                    String valueDesc = optValue;
                    if (optPlist instanceof Plist) {
                      String description = ((Plist)optPlist).getString("Description");
                      if (description != null) {
                        valueDesc = description;
                      }
                    }
                    value.put(optValue, valueDesc);
                  });
                } else {
                  ((List<String>)optionMap.get("Values")).forEach(optVal -> value.put(optVal, optVal));
                }
              }
              boolean notPersisted = XcodeTemplateUtil.isTrue(optionMap.get("NotPersisted"));
              boolean required = XcodeTemplateUtil.isTrue(optionMap.get("Required"));

              _options.put(identifier,
                           new Object[] {type, optionMap.get("Name"), value, defaultValue, requiredOptions, optionMap.get("EmptyReplacement"), required, notPersisted, optionMap.get("Description"), optionMap.get("RequiredOptionsForValues")});
            }
            catch (IllegalArgumentException e) {
              LOG.info(String.format("Unknown option type: %s", StringUtil.toUpperCase((String)optionMap.get("Type"))));
            }
          }
        }
      }
      return true;
    });

    for (String identifier : _options.keySet()) {
      final Object[] values = _options.get(identifier);
      // The array slots follow the order in which they were filled above: type, name, choices,
      // default, required options, empty replacement, required, not persisted, description and
      // RequiredOptionsForValues.
      consumer.consume((OptionConsumer.Type)values[0], identifier, (String)values[1], values[2], values[3], (List<String>)values[4], (String)values[5], (Boolean)values[6], (Boolean)values[7], (String)values[8], _overridden, (Plist)values[9]);
    }
  }

  /**
   * Result of writing one node file. It is consumed by addFilesToTargets, which may skip a file in
   * one pass and add it in a later one.
   */
  private static class FileInfo {
    public String sourceTree;
    public List<String> groupPath;
    public File file;
    public String path;
    /**
     * Set once the file is handed to the project, so later passes skip it.
     */
    public boolean created;
    /**
     * When non-null, the file is added only to concrete targets with these identifiers, and only
     * once all of them exist.
     */
    public List<String> targetIdentifiers;

    @Override
    public String toString() {
      return file + (groupPath==null?"":"("+StringUtil.join(groupPath, ".")+")");
    }
  }

  /**
   * Accumulates everything the templates declare about one target before it is created. pbxTarget
   * is set only by populateTargets.
   */
  private static class Target {
    public PBXTarget pbxTarget;
    public String name;
    @NonNls
    public String targetType;
    public String targetIdentifier;
    public String productType;
    public String buildToolPath;
    public String buildToolArgsString;
    public Map<String, Object> sharedSettings = new HashMap<>();
    /**
     * The four Long collections hold indices into the combined list of generated targets.
     */
    public Collection<Long> targetDependencies = new ArrayList<>();
    public Collection<Long> dependents = new ArrayList<>();
    public Collection<Long> productDependencies = new ArrayList<>();
    public Collection<Long> productDependents = new ArrayList<>();
    public String targetIdentifierToBeTested;
    public String targetIdentifierToBeInjectedInto;
    public Collection<String> frameworks = new ArrayList<>();
    public Collection<String> otherFrameworks = new ArrayList<>();

    /**
     * Factory maps create an empty settings map for any new name and keep names in insertion
     * order.
     */
    public Map<String, Map<String, Object>> configurations = createLinkedFactoryMap();
    public Map<String, Map<String, Object>> buildPhases = createLinkedFactoryMap();
    /**
     * Stays false unless some target map leaves Concrete unset or true. Non-concrete targets that
     * are not Legacy are never created.
     */
    public boolean concrete = false;

    private static Map<String, Map<String, Object>> createLinkedFactoryMap() {
      return FactoryMap.createMap(k -> new HashMap<>(), LinkedHashMap::new);
    }

    Target(@NonNls String name) {
      this.name = name;
    }
  }

  /**
   * One element of a node path inside a file's tree. Creating a node with a parent registers it as
   * that parent's child.
   */
  public static class Node {
    public Node parent;
    public List<Node> children = new ArrayList<>();
    public String value;
    public String definition;

    public Node(Node parent) {
      this.parent = parent;
      if (parent != null) {
        parent.children.add(this);
      }
    }

    @Override
    public String toString() {
      return value;
    }

    @NotNull
    @NonNls
    public String getPathString() {
      return StringUtil.join(getParts(), ":");
    }

    /**
     * Collects values from this node up to the root and reverses them. For example, child "b"
     * under "a" under root "main.m" gives [main.m, a, b].
     */
    public List<String> getParts() {
      List<String> result = new ArrayList<>();
      Node each = this;
      while (each != null) {
        result.add(each.value);
        each = each.parent;
      }
      Collections.reverse(result);
      return result;
    }
  }

  /**
   * A component template populated into its own directory. populateComponent must run first,
   * because it sets the template, files and macros that generateProjectData uses.
   */
  private static class AdditionalComponent {
    public String name;
    public String identifier;
    public List<String> dependents;
    public List<String> productDependents;
    public List<Dictionary> productBuildPhaseInjections;
    private Collection<FileInfo> myFiles;
    private Map<String, String> myMacros;
    private Xcode4ProjectTemplate myTemplate;

    /**
     * Creates basePath/name and builds macros with the component name. It then writes the
     * component's files from the identified template. Nested components are appended to the shared
     * list and populated recursively, with this component's name as their product name.
     */
    public void populateComponent(@NotNull Project project,
                                  @NotNull String basePath,
                                  @NotNull Map<String, Object> values,
                                  @NotNull Map<String, Pair<File, Map<String, Object>>> lookupMap,
                                  @NotNull Map<String, List<String>> extensionMap,
                                  @NotNull String productName,
                                  @Nullable String companyName,
                                  @NotNull List<AdditionalComponent> components)
      throws IOException {
      File componentDir = new File(basePath, name);
      if (!componentDir.exists() && !componentDir.mkdirs()) {
        throw new XcodeTemplateUtil.TemplateIOException("Unable to create directory: " + componentDir.getPath());
      }
      Pair<File, Map<String, Object>> templateInfo = lookupMap.get(identifier);
      // The component identifier must be present in the lookup map. The assertion reports the
      // identifier that has no template data.
      LOG.assertTrue(templateInfo != null, "Unable to find template data for identifier: " + identifier + "!");
      myMacros = XcodeTemplateUtil.fillProjectMacros(project, name, companyName, productName, (String)values.get("languageChoice"));
      myTemplate = new Xcode4ProjectTemplate(templateInfo.getFirst().getPath(), templateInfo.getSecond(), lookupMap, extensionMap);
      addPlatformVersionInfo(myTemplate.getPlatform(), myMacros);
      ArrayList<AdditionalComponent> additionalComponents = new ArrayList<>();
      myFiles = myTemplate.populateInner(project, componentDir, values, myMacros, additionalComponents);
      for (AdditionalComponent component : additionalComponents) {
        components.add(component);
        component.populateComponent(project, basePath, values, lookupMap, extensionMap, name, companyName, components);
      }
    }

    /**
     * Runs the component template's generateProjectData with the stored files and macros and the
     * component's dependents. Root forcing is disabled, so project-level configuration applies
     * only through the first-concrete-target rule.
     */
    public void generateProjectData(@NotNull Project project,
                                    VirtualFile projectBaseDir,
                                    Map<String, Object> values,
                                    PBXProjectFileManipulator manipulator,
                                    boolean isNewProject,
                                    @NotNull List<Target> allGeneratedTargets,
                                    @NotNull List<Target> generatedTargetsResult,
                                    @NotNull Map<String, PBXGroup> generatedGroups,
                                    @NotNull List<PBXTarget> generatedPbxTargets) {
      myTemplate.generateProjectData(project, manipulator, myFiles, values, myMacros,
                                     projectBaseDir, dependents, productDependents, isNewProject, false, allGeneratedTargets,
                                     generatedTargetsResult, generatedGroups, generatedPbxTargets);
    }

    @Override
    public String toString() {
      // Prints the identifier and name, which together distinguish components in logs.
      return identifier + ": " + name;
    }
  }
}
