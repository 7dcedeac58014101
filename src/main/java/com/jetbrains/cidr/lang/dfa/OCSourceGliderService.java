package com.jetbrains.cidr.lang.dfa;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.rml.dfa.InterproceduralAnalysisDescription;
import com.intellij.rml.dfa.RMLAnalysisDescription;
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInput;
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal;
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputPredefined;
import com.jetbrains.cidr.lang.dfa.analyzes.input.ScriptGeneratedBaseRelations;

public class OCSourceGliderService {

  /**
   * Built once per service instance. Every summary session created in computeDFA uses this same
   * description.
   */
  private final RMLAnalysisDescription description = new InterproceduralAnalysisDescription(
    GlobalInputGlobal.INSTANCE.getRelations(),
    GlobalInput.INSTANCE.getRelations(),
    GlobalInputPredefined.INSTANCE.getRelations(),
    ScriptGeneratedBaseRelations.INSTANCE.getRelations(),
    CLionDFAAnalyses.INSTANCE.getExtraOutputRelations(),
    CLionDFAAnalyses.INSTANCE.getExtraAnalyses(),
    CLionDFAAnalyses.INSTANCE.getExtraExtensions()
  );

  public RMLAnalysisDescription getDescription() {
    return description;
  }

  /**
   * Whether the data-flow developer tools (the RML log and its requests) are on: the registry key
   * clion.dfa.dev.mode.
   */
  public static boolean isDfaDevMode() {
    return Registry.is("clion.dfa.dev.mode");
  }

  /**
   * Whether the engine's relations are logged to the clangd window's RML tab; on in developer mode.
   */
  public static boolean logEnabled() {
    return isDfaDevMode();
  }

  /**
   * Whether the analysis keeps the values it reads for the quick documentation: the registry key
   * clion.dfa.collect.result.for.quick.doc, off by default.
   */
  public static boolean isCollectResultForQuickDoc() {
    return Registry.is("clion.dfa.collect.result.for.quick.doc", false);
  }

  /**
   * This is an application-level service, so all projects share one instance and its description.
   */
  public static OCSourceGliderService getInstance() {
    return ApplicationManager.getApplication().getService(com.jetbrains.cidr.lang.dfa.OCSourceGliderService.class);
  }
}
