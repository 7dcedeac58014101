/*
 * Finds Xcode file and project templates on disk and groups them into lists keyed by category
 * name. getTemplateDirs builds the ordered list of root folders, and each public getter walks
 * those roots with a recursive collector. File templates are added to the result as they are
 * found. Project templates are first gathered as .xctemplate folders and then built by
 * addXCTemplatesTemplates, which needs the whole set at once so templates can refer to each other
 * by identifier. The maps come from createMap, so looking up any category yields a list that can
 * be appended to.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import gnu.trove.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeTemplatesManager {
  private static final String TEMPLATE_CHOOSER_NAME = "TemplateChooser.plist";
  private static final Pattern PB_TEMPLATE_DIR_PATTERN = Pattern.compile(".+.pbfiletemplate", FileUtil.REGEX_PATTERN_FLAGS);
  private static final Pattern XC_TEMPLATE_DIR_PATTERN = Pattern.compile(".+.xctemplate", FileUtil.REGEX_PATTERN_FLAGS);
  private static final Pattern XCODEPROJ_PATTERN = Pattern.compile(".*\\.xcodeproj", FileUtil.REGEX_PATTERN_FLAGS);

  @NotNull
  public static Map<String, List<XcodeFileTemplate>> getFileTemplates() {
    // Category names are the names of template folders' parent directories, so the same category
    // found under several roots ends up in one list.
    final Map<String, List<XcodeFileTemplate>> result = createMap();
    // Roots that do not exist are passed through and rejected by the collector's existence check.
    for (File each : getTemplateDirs(Collections.emptyList(), true)) {
      collectFileTemplatesRecursively(each, result);
    }
    return Collections.unmodifiableMap(result);
  }

  @NotNull
  public static Map<String, List<XcodeProjectTemplate>> getProjectTemplates(boolean forNewTarget) {
    return getProjectTemplates(forNewTarget, Collections.<String>emptyList());
  }

  @NotNull
  public static Map<String, List<XcodeProjectTemplate>> getProjectTemplates(boolean forNewTarget,
                                                                            @NotNull List<String> additionalTemplateDirs) {
    final Map<String, List<XcodeProjectTemplate>> result = createMap();
    final List<File> xctemplates = new ArrayList<>();

    for (File each : getTemplateDirs(additionalTemplateDirs, false)) {
      collectProjectTemplatesRecursively(each, xctemplates);
    }

    addXCTemplatesTemplates(forNewTarget, xctemplates, result);

    return Collections.unmodifiableMap(result);
  }

  @NotNull
  public static <T extends XcodeTemplate>Map<String, List<T>> getPlatformTemplates(@NotNull Map<String, List<T>> templates,
                                                                                   @Nullable XcodeTemplate.TemplatePlatform platform,
                                                                                   boolean matchMultiplatformToAny) {
    // A null platform means no filter, so every template is returned.
    if (platform == null) {
      return templates;
    }

    final Map<String, List<T>> result = createMap();

    for (Map.Entry<XcodeTemplate.TemplatePlatform, Map<String, List<T>>> each : getCategorizedTemplates(templates).entrySet()) {
      if (each.getKey().matches(platform, matchMultiplatformToAny)) {
        for (Map.Entry<String, List<T>> eachCategory : each.getValue().entrySet()) {
          // Adding works without a null check because the FactoryMap creates the list for a new
          // key on first get.
          result.get(eachCategory.getKey()).addAll(eachCategory.getValue());
        }
      }
    }
    return result;
  }

  @NotNull
  public static <T extends XcodeTemplate> Map<XcodeTemplate.TemplatePlatform, Map<String, List<T>>> getCategorizedTemplates(@NotNull Map<String, List<T>> templates) {
    Map<XcodeTemplate.TemplatePlatform, Map<String, List<T>>> result = new HashMap<>();
    for (Map.Entry<String, List<T>> each : templates.entrySet()) {
      for (T eachTemplate : each.getValue()) {
        final XcodeTemplate.TemplatePlatform category = eachTemplate.getSupportedCategory();
        // Each platform gets its own category map, so a template appears under the platform it
        // reports and keeps its original category key.
        final Map<String, List<T>> categoryMap = result.computeIfAbsent(category, it -> createMap());
        categoryMap.get(each.getKey()).add(eachTemplate);
      }
    }
    return result;
  }

  private static <T extends XcodeTemplate> Map<String, List<T>> createMap() {
    // A get on a missing key creates and stores an empty list, which lets callers write
    // result.get(key).add(x) directly.
    return FactoryMap.create(key -> new ArrayList<>());
  }

  private static void collectFileTemplatesRecursively(@NotNull File dir, @NotNull Map<String, List<XcodeFileTemplate>> result) {
    if (!dir.exists() || !dir.isDirectory()) {
      return;
    }

    // A TemplateChooser.plist marks an Xcode 3 layout, and the whole subtree is skipped rather
    // than searched further.
    final File chooser = new File(dir, TEMPLATE_CHOOSER_NAME);
    if (chooser.exists()) {
      OCLog.LOG.warn("Xcode 3 file templates are not supported: " + chooser);
      return;
    }

    final File[] children = dir.listFiles();
    if (children == null) {
      return;
    }

    for (final File each : children) {
      // The parent of each child is dir itself, so a folder Foo/Bar.xctemplate files its template
      // under category "Foo".
      final String categoryName = each.getParentFile().getName();
      try {
        if (PB_TEMPLATE_DIR_PATTERN.matcher(each.getName()).matches()) {
          final File templatePlistFile = new File(each, "TemplateInfo.plist");
          if (templatePlistFile.exists()) {
            OCLog.LOG.warn("Xcode 3 file templates are not supported: " + templatePlistFile);
          }
        } else if (XC_TEMPLATE_DIR_PATTERN.matcher(each.getName()).matches()) {
          final File templatePlistFile = new File(each, "TemplateInfo.plist");
          if (templatePlistFile.exists()) {
            final Plist templatePlist = PlistDriver.readAnyFormat(templatePlistFile);
            final String kind = templatePlist.getString("Kind");
            // A missing Kind counts as a text substitution template; any other kind is skipped
            // without a warning.
            if (kind == null ||
                "Xcode.IDEKit.TextSubstitutionFileTemplateKind".equals(kind) ||
                "Xcode.IDEFoundation.TextSubstitutionFileTemplateKind".equals(kind)) {
              result.get(categoryName).add(new Xcode4FileTemplate(templatePlist, templatePlistFile));
            }
          }
        }
        else {
          // Plain files also land here and return at once at the directory check on the next call.
          collectFileTemplatesRecursively(each, result);
        }
      } catch (IOException ex) {
        // A bad template is logged and skipped, so one broken plist does not stop the scan of its
        // siblings.
        OCLog.LOG.warn("Cannot read template from " + each.getPath());
      } catch (IllegalStateException ex) {
        OCLog.LOG.warn("Cannot read template from " + each.getPath());
      }
    }
  }


  private static void collectProjectTemplatesRecursively(@NotNull File dir, @NotNull List<File> xctemplates) {
    if (!dir.exists() || !dir.isDirectory()) {
      return;
    }

    final File chooser = new File(dir, TEMPLATE_CHOOSER_NAME);
    // Only a single .xcodeproj match counts as a project template; with zero or several matches
    // the folder is scanned as usual.
    final List<File> projectFiles = FileUtil.findFilesOrDirsByMask(XCODEPROJ_PATTERN, dir);
    final File projectTemplate = projectFiles.size() == 1 ? projectFiles.get(0) : null;
    // A folder holding a chooser or a project is an Xcode 3 template and is not searched further,
    // but the warning is logged only when the chooser exists or the match is a directory.
    if (chooser.exists() || (projectTemplate != null && projectTemplate.exists())) {
      if (chooser.exists() || (projectTemplate != null && projectTemplate.isDirectory())) {
        OCLog.LOG.warn("Xcode 3 project templates are not supported: " + dir);
      }
      return;
    }

    final File[] children = dir.listFiles();
    if (children == null) {
      return;
    }

    for (File each : children) {
      // .xctemplate folders are collected without being searched further, so a template nested
      // inside another template is never collected on its own.
      if (XC_TEMPLATE_DIR_PATTERN.matcher(each.getName()).matches() && each.isDirectory()) {
        xctemplates.add(each);
      }
      else {
        collectProjectTemplatesRecursively(each, xctemplates);
      }
    }
  }

  private static void addXCTemplatesTemplates(boolean forNewTarget,
                                              @NotNull List<File> xctemplates,
                                              @NotNull Map<String, List<XcodeProjectTemplate>> result) {
    final Map<String, List<String>> extensions = new HashMap<>();
    final Map<String, Pair<File, Map<String, Object>>> id2info = new HashMap<>();

    // The first pass indexes every usable template by Identifier, and the second pass builds only
    // the concrete ones from that index.
    for (File eachTemplate : xctemplates) {
      final File plist = new File(eachTemplate, "TemplateInfo.plist");
      if (plist.exists() && plist.isFile()) {
        final File parentDir = plist.getParentFile();
        // A template folder that contains project.pbxproj is skipped.
        if (!new File(parentDir, "project.pbxproj").exists()) {
          final Plist props = PlistDriver.readAnyFormatSafe(plist);
          if (props == null) {
            continue;
          }

          final List<String> injectionTargets = props.getAttributeList("InjectionTargets", String.class, new ArrayList<>());
          final String identifier = props.getString("Identifier");
          if (identifier != null) {
            final String minVersion = props.getString("MacOSXVersionMin", null);
            // compareVersionNumbers returns -1 when the running OS is older, so with OS 10.13 and
            // MacOSXVersionMin 10.14 the template is dropped; the max check below drops it when
            // the OS is newer.
            if (minVersion != null && StringUtil.compareVersionNumbers(SystemInfo.OS_VERSION, minVersion) == -1) {
              continue;
            }

            final String maxVersion = props.getString("MacOSXVersionMax", null);
            if (maxVersion != null && StringUtil.compareVersionNumbers(SystemInfo.OS_VERSION, maxVersion) == 1) {
              continue;
            }

            if (!injectionTargets.isEmpty()) {
              for (String injectionTarget : injectionTargets) {
                // InjectionTargets is inverted into target identifier to the list of identifiers
                // that inject into it, and that map is passed to every template built below.
                extensions.computeIfAbsent(injectionTarget, k -> new ArrayList<>()).add(identifier);
              }
            }

            // When two templates share an identifier, the later one in the scan replaces the
            // earlier.
            id2info.put(identifier, Pair.create(parentDir, props));
          }
        }
      }
    }

    // Iterating a HashMap means the order of templates within a category does not follow the order
    // of folders on disk.
    for (String id : id2info.keySet()) {
      @NonNls
      final Pair<File, Map<String, Object>> info = id2info.get(id);
      // Templates that are not marked Concrete stay in id2info only so that concrete templates can
      // use them.
      if (XcodeTemplateUtil.isTrue(info.getSecond().get("Concrete"))) {
        final XcodeProjectTemplate template = XcodeProjectTemplate.createXcode4Template(info.getFirst(), info.getSecond(), id2info, extensions);

        final Ref<Boolean> show = new Ref<>(Boolean.TRUE);
        // Returning false stops the traversal once one visited template is TargetOnly while
        // building a project, or ProjectOnly while adding a target; the && checks bind before the
        // ||.
        template.processRecursively(template1 -> {
          if (XcodeTemplateUtil.isTrue(template1.getProps().get("TargetOnly")) && !forNewTarget ||
              XcodeTemplateUtil.isTrue(template1.getProps().get("ProjectOnly")) && forNewTarget) {
            show.set(Boolean.FALSE);
            return false;
          }
          return true;
        });

        // The identity check works because show only ever holds Boolean.TRUE or Boolean.FALSE.
        if (show.get() == Boolean.TRUE) {
          result.get(template.getCategoryName()).add(template);
        }
      }
    }
  }

  @NotNull
  private static List<File> getTemplateDirs(List<String> additionalTemplateDirs, final boolean fileTemplates) {
    final List<File> result = new ArrayList<>();

    final ApplePlatform macos = AppleSdkManager.getInstance().findPlatformByType(ApplePlatform.Type.MACOS);
    // Roots are listed from Xcode's own folder, then each platform's developer folders, then the
    // system and user Library folders, then the caller's folders and finally extension providers.
    result.add(Xcode.getSubFile("Library/Xcode/Templates"));

    final Set<ApplePlatform> processed = new THashSet<>();
    // Seeding the set with macOS means its developer folders are never added, even when it appears
    // in the platform list.
    ContainerUtil.addIfNotNull(processed, macos);

    for (ApplePlatform eachPlatform : AppleSdkManager.getInstance().getPlatforms()) {
      eachPlatform = eachPlatform.getBasePlatform();
      // Several platforms can share one base platform, and its folders are added just once.
      if (!processed.add(eachPlatform)) continue;

      result.addAll(eachPlatform.getDeveloperSubFiles("Library/Xcode/Templates"));
      result.addAll(eachPlatform
                      .getDeveloperSubFiles(fileTemplates ? "Library/Xcode/File Templates" : "Library/Xcode/Project Templates"));
    }

    @NonNls
    List<String> paths = Arrays.asList("/Developer/Xcode/Templates",
                                       fileTemplates ? "/Developer/Xcode/File Templates" : "/Developer/Xcode/Project Templates"
    );
    for (String each : paths) {
      // Each legacy path is tried under both the system and the user Library folder.
      result.add(OCPathManager.getLibrarySubFile(each));
      result.add(OCPathManager.getUserLibrarySubFile(each));
    }

    for (String each : additionalTemplateDirs) {
      result.add(new File(each));
    }

    for (XcodeTemplatePathsProvider provider : XcodeTemplatePathsProvider.EP_NAME.getExtensionList()) {
      result.addAll(provider.getTemplatePaths());
    }
    return result;
  }

}
