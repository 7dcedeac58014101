// Stand-in for the host platform's SpellCheckerManager: no dictionary is bundled, so every word is a problem until accepted as correct.
package com.intellij.spellchecker;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.PROJECT)
public final class SpellCheckerManager {
  private final Set<String> myAcceptedWords = ConcurrentHashMap.newKeySet();

  public SpellCheckerManager(@NotNull Project project) {
  }

  public static @NotNull SpellCheckerManager getInstance(@NotNull Project project) {
    return project.getService(SpellCheckerManager.class);
  }

  public boolean hasProblem(@NotNull String word) {
    return !myAcceptedWords.contains(word);
  }

  public void acceptWordAsCorrect(@NotNull String word, @NotNull Project project) {
    myAcceptedWords.add(word);
  }
}
