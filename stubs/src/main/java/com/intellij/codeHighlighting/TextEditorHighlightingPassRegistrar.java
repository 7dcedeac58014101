// Stand-in for the host platform's TextEditorHighlightingPassRegistrar: the project's highlighting pass factories, each given an id.
package com.intellij.codeHighlighting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each project gets one registrar, made on first request and filled by the registered factory
 * registrars.
 */
public class TextEditorHighlightingPassRegistrar {
  private static final Key<TextEditorHighlightingPassRegistrar> INSTANCE = Key.create("TextEditorHighlightingPassRegistrar");
  private final List<TextEditorHighlightingPassFactory> myFactories = new CopyOnWriteArrayList<>();

  public enum Anchor {
    FIRST, LAST, BEFORE, AFTER
  }

  public static synchronized @NotNull TextEditorHighlightingPassRegistrar getInstance(@NotNull Project project) {
    TextEditorHighlightingPassRegistrar registrar = project.getUserData(INSTANCE);
    if (registrar == null) {
      registrar = new TextEditorHighlightingPassRegistrar();
      project.putUserData(INSTANCE, registrar);
      // The factories come from the registered registrars, as the host asks them when a project's registrar is made.
      for (TextEditorHighlightingPassFactoryRegistrar factoryRegistrar : HIGHLIGHTING_PASS_FACTORY.getExtensionList()) {
        factoryRegistrar.registerHighlightingPassFactory(registrar, project);
      }
    }
    return registrar;
  }

  /** Registers the factory; its pass id is its position, counted from 1. */
  public synchronized int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory, @NotNull Anchor anchor,
                                                             int anchorPassId, boolean needAdditionalIntentionsPass, boolean inPostHighlightingPass) {
    // The anchor and other ordering arguments are ignored in this stub, unlike the platform, which
    // orders passes by them.
    myFactories.add(factory);
    return myFactories.size();
  }

  public synchronized int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory, int @Nullable [] runAfterCompletionOf,
                                                             int @Nullable [] runAfterOfStartingOf, boolean runIntentionsPassAfter, int forcedPassId) {
    myFactories.add(factory);
    return forcedPassId > 0 ? forcedPassId : myFactories.size();
  }

  public @NotNull List<TextEditorHighlightingPassFactory> getFactories() {
    return myFactories;
  }

  public static final com.intellij.openapi.extensions.ExtensionPointName<TextEditorHighlightingPassFactoryRegistrar> HIGHLIGHTING_PASS_FACTORY =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.highlightingPassFactory");
}
