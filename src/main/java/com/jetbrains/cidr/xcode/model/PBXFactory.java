/*
 * Creates model objects from the "isa" kind names found in a project file. A static registry maps
 * each listed class's simple name to the class. createObject builds a registered class by
 * reflection, falls back to PBXUnsupportedTarget or plain PBXObject for unknown kinds, and always
 * stores the kind as the "isa" attribute.
 */
package com.jetbrains.cidr.xcode.model;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PBXFactory {
  private static final Map<String, Class> ourRegistry = new THashMap<String, Class>();

  static {
    // Keys are simple class names, so a class is found only if its name matches the isa string
    // exactly.
    initMaps(PBXProject.class, PBXFileReference.class, PBXGroup.class, PBXVariantGroup.class,
             XCVersionGroup.class, PBXContainerItemProxy.class, PBXReferenceProxy.class,
             PBXTarget.class, PBXNativeTarget.class, PBXLegacyTarget.class, PBXAggregateTarget.class, PBXTargetDependency.class,
             XCConfigurationList.class, XCBuildConfiguration.class,
             PBXBuildFile.class, PBXFrameworksBuildPhase.class, PBXSourcesBuildPhase.class, PBXResourcesBuildPhase.class,
             PBXCopyFilesBuildPhase.class, PBXShellScriptBuildPhase.class, PBXAppleScriptBuildPhase.class, PBXHeadersBuildPhase.class,
             PBXRezBuildPhase.class, PBXBuildRule.class, XCSwiftPackageProductDependency.class, XCRemoteSwiftPackageReference.class);
  }

  private static void initMaps(final Class... classes) {
    for (Class cls : classes) {
      ourRegistry.put(cls.getSimpleName(), cls);
    }
  }

  private PBXFactory() {
  }

  @NotNull
  public static PBXObject createObject(@NotNull @NonNls final String kind, @NotNull final PBXProjectFile file) {
    Class<? extends PBXObject> cls = ourRegistry.get(kind);
    PBXObject result;
    if (cls != null) {
      try {
        // getConstructor finds only public constructors, so each registered class needs a public
        // one taking PBXProjectFile. Any reflection failure is rethrown unchecked.
        result = cls.getConstructor(PBXProjectFile.class).newInstance(file);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    else {
      // For example, an unregistered "PBXFooTarget" becomes PBXUnsupportedTarget, and any other
      // unknown kind becomes a plain PBXObject.
      if (kind.startsWith("PBX") && kind.endsWith("Target")) {
        result = new PBXUnsupportedTarget(file);
      }
      else {
        result = new PBXObject(file);
      }
    }

    // Set after construction, so fallback objects still keep their original kind name.
    result.setAttribute("isa", kind);

    return result;
  }
}
