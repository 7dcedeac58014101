/*
 * Registers Podfile completion for the Ruby DSL: top-level method names, `platform` names and
 * deployment versions, and Xcode target names for `target`. The constructor adds every provider
 * through extendForPodFile, each keyed on a pattern built by callArgCapture or callCapture.
 * Argument providers read the matched call back through capturedCall(context), so they rely on the
 * pattern capturing that call first. Target names come from the project's Xcode metadata, and
 * versions come from the installed Apple SDK build settings. The same suggestion is registered
 * once per PSI shape the caret can sit in, with its text adjusted to that shape.
 */
package com.jetbrains.cidr.cocoapods.completion;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.TailTypeDecorator;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingSpecification;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.EnumBuildSettingSpecification;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementFactory;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RStringLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;

public class PodFileFastCompletionContributor extends CocoaPodsCompletionContributorBase {

  /**
   * Turns a raw target name into the text inserted at the caret, so each PSI shape of the `target`
   * argument can quote or prefix it in its own way.
   */
  interface NameDecorator {
    @NotNull
    String decorate(@NotNull CompletionParameters parameters, @NotNull String name);
  }

  public PodFileFastCompletionContributor() {
    // Each call only registers providers; the order sets registration order and nothing else.
    addTargetMethods();
    addTargetNames();
    addPlatformNames();
    addPlatformTargets();
  }

  private void addPlatformNames() {
    // A bare word such as `platform io` parses as a constant or identifier, so the colon is
    // prepended to give `:ios`; once the colon is typed the caret is in a symbol one level deeper,
    // which already has it.
    extendWithPlatformName(1, RConstant.class, ":");
    extendWithPlatformName(1, RIdentifier.class, ":");
    extendWithPlatformName(2, RSymbol.class, "");
  }

  private void extendWithPlatformName(final int argLevel,
                                      @NotNull final Class<? extends RPsiElement> argClass,
                                      @NotNull final String namePrefix) {
    extendForPodFile(callArgCapture("platform", argLevel, 0, argClass),
                     new CompletionProvider<CompletionParameters>() {
                       @Override
                       protected void addCompletions(@NotNull CompletionParameters parameters,
                                                     @NotNull ProcessingContext context,
                                                     @NotNull CompletionResultSet result) {
                         // Case-insensitive matching lets `IO` still match `:ios`.
                         result = result.caseInsensitive();
                         result.addElement(LookupElementBuilder.create(namePrefix + "ios"));
                         result.addElement(LookupElementBuilder.create(namePrefix + "osx"));
                       }
                     });
  }

  private void addPlatformTargets() {
    // A bare constant as the second argument gets quotes around the version, giving `"8.0"`, while
    // inside a string literal the quotes already exist.
    extendWithPlatformTargets(1, RConstant.class, "\"", "\"");
    extendWithPlatformTargets(1, RStringLiteral.class, "", "");
  }

  private void extendWithPlatformTargets(final int argLevel,
                                         @NotNull final Class<? extends RPsiElement> argClass,
                                         @NotNull final String namePrefix, @NotNull final String nameSuffix) {
    extendForPodFile(callArgCapture("platform", argLevel, 1, argClass),
                     new CompletionProvider<CompletionParameters>() {
                       @Override
                       protected void addCompletions(@NotNull final CompletionParameters parameters,
                                                     @NotNull final ProcessingContext context,
                                                     @NotNull final CompletionResultSet result) {
                         // Read from the processing context, so this provider only works behind
                         // the callArgCapture pattern it was registered with.
                         final RCall call = capturedCall(context);
                         final List<RPsiElement> arguments = call.getArguments();
                         // The first argument is read as the platform; the argument at index 1 is
                         // the one being completed, so at least two are expected.
                         assert arguments.size() > 1;

                         // Exact text match: only the symbols `:ios` and `:osx` map to a type;
                         // `'ios'` or `:tvos` leave the type null and nothing is offered.
                         final String platform = arguments.get(0).getText();
                         ApplePlatform.Type type = null;
                         if (":ios".equals(platform)) {
                           type = ApplePlatform.Type.IOS;
                         } else if (":osx".equals(platform)) {
                           type = ApplePlatform.Type.MACOS;
                         }

                         if (type == null) return;
                         // If the SDK manager has no platform or no native build system for that
                         // type, the provider returns without adding anything.
                         final ApplePlatform p = AppleSdkManager.getInstance().findPlatformByType(type);

                         final AppleBuildSystem buildSystem = p == null ? null : p.findBuildSystem(AppleBuildSystem.Type.NATIVE);
                         if (buildSystem == null) return;

                         // deployment target versions offered by the platform's build settings
                         final HashSet<String> versions = new HashSet<String>();
                         // macOS and iOS keep their versions under different setting names, so the
                         // name follows the type chosen above.
                         final BuildSettingSpecification specification = buildSystem.getSpecification(type == ApplePlatform.Type.MACOS ? "MACOSX_DEPLOYMENT_TARGET" : "IPHONEOS_DEPLOYMENT_TARGET");
                         // Only enumerated settings list their values; any other kind of
                         // specification leaves the set empty.
                         if (specification instanceof EnumBuildSettingSpecification) {
                           versions.addAll(((EnumBuildSettingSpecification) specification).getValues());
                         }
                         // An empty enum value would show up as a blank suggestion, or as just
                         // `""` with the quoted prefix.
                         versions.remove("");

                         // A HashSet removes duplicate values, but the order of the items added
                         // here is unspecified.
                         for (String version : versions) {
                           result.addElement(LookupElementBuilder.create(namePrefix + version + nameSuffix));
                         }
                       }
                     });
  }

  private void addTargetNames() {
    // A bare constant is turned into Ruby symbol text by the element factory, with a single quote
    // as the default, not forced, quote style.
    extendWithTargetNames(1, RConstant.class, new NameDecorator() {
      @Override
      @NotNull
      public String decorate(@NotNull CompletionParameters parameters, @NotNull String name) {
        return createSymbol(parameters.getPosition(), name, null).getText();
      }
    });
    // Inside a string literal the quotes are already present, so the name is inserted as is.
    extendWithTargetNames(1, RStringLiteral.class, new NameDecorator() {
      @NotNull
      @Override
      public String decorate(@NotNull CompletionParameters parameters, @NotNull String name) {
        return name;
      }
    });
    extendWithTargetNames(2, RSymbol.class, new NameDecorator() {
      @NotNull
      @Override
      public String decorate(@NotNull CompletionParameters parameters, @NotNull String name) {
        // The caret leaf sits inside the symbol; without an enclosing symbol the plain name is the
        // fallback.
        RSymbol symbol = PsiTreeUtil.getParentOfType(parameters.getPosition(), RSymbol.class);
        if (symbol == null) return name;

        // keep the quote style the user already started typing
        final String sample = symbol.getContent().getText();
        // With no quote typed yet, forcedQuote stays null and createSymbol falls back to a single
        // quote without forcing it.
        String forcedQuote = null;
        if (!sample.isEmpty()) {
          if (sample.startsWith("'")) {
            forcedQuote = "'";
          } else if (sample.startsWith("\"")) {
            forcedQuote = "\"";
          }
        }

        // Only the content is returned, because the symbol's colon and opening quote are already
        // in the editor.
        return createSymbol(symbol, name, forcedQuote).getContent().getText();
      }
    });
  }

  private void extendWithTargetNames(final int argLevel,
                                     @NotNull final Class<? extends RPsiElement> argClass,
                                     @NotNull final NameDecorator nameDecorator) {
    extendForPodFile(callArgCapture("target", argLevel, 0, argClass),
                     new CompletionProvider<CompletionParameters>() {
                       @Override
                       protected void addCompletions(@NotNull CompletionParameters parameters,
                                                     @NotNull ProcessingContext context,
                                                     @NotNull CompletionResultSet result) {
                         // Only native targets are offered, one lookup item each, using their
                         // names as given by XcodeMetaData.
                         final XcodeMetaData metaData = XcodeMetaData.getInstance(parameters.getPosition().getProject());
                         final List<? extends PBXTarget> targets = metaData.getTargets(PBXNativeTarget.class);

                         for (PBXTarget target : targets) {
                           final String string = nameDecorator.decorate(parameters, target.getName());
                           result.addElement(LookupElementBuilder.create(string));
                         }
                       }
                     });
  }

  private void addTargetMethods() {
    // top-level statements, or the command part of a call
    PsiElementPattern.Capture<PsiElement> capture = PlatformPatterns.psiElement().withParent(
      PlatformPatterns.psiElement().withParent(RCompoundStatement.class));
    // Accepts the element only when it lies strictly inside the command of the captured call, so
    // completing an argument of that call does not offer DSL method names.
    PatternCondition<PsiElement> pattern = new PatternCondition<PsiElement>("in call") {
      @Override
      public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
        final RCall call = capturedCall(context);
        return PsiTreeUtil.isAncestor(call.getPsiCommand(), element, true);
      }
    };
    // withSuperParent runs before with, so the call has been captured into the context by the time
    // the condition reads it.
    PsiElementPattern.Capture<PsiElement> capturePattern = PlatformPatterns.psiElement().
      withSuperParent(2, callCapture()).
      with(pattern);
    // Either shape triggers the same fixed list of Podfile DSL methods.
    extendForPodFile(StandardPatterns.or(capture, capturePattern),
                     new CompletionProvider<CompletionParameters>() {
                       // The second string of each addMethod call is only the signature shown to
                       // the user; it is not inserted.
                       protected void addCompletions(@NotNull CompletionParameters parameters,
                                                     @NotNull ProcessingContext context,
                                                     @NotNull CompletionResultSet result) {
                         addMethod(result, "pod", "name, *requirements");
                         addMethod(result, "target", "name, options = {}");
                         addMethod(result, "podspec", "options = nil");
                         addMethod(result, "platform", "name, target = nil");
                         addMethod(result, "project", "path, build_configurations = {}");
                         addMethod(result, "xcodeproj", "path, build_configurations = {}");
                         addMethod(result, "link_with", "targets");
                         addMethod(result, "inhibit_all_warnings!", null);
                         addMethod(result, "workspace", "path");
                         addMethod(result, "source", "source");
                         addMethod(result, "abstract!", null);
                         addMethod(result, "abstract_target", "name, options = {}");
                         addMethod(result, "inherit!", "name");
                         addMethod(result, "install!", null);
                         addMethod(result, "generate_bridge_support!", null);
                         addMethod(result, "set_arc_compatibility_flag!", null);
                         addMethod(result, "use_frameworks!", null);
                         addMethod(result, "plugin", "name, options = {}");
                         addMethod(result, "pre_install", "&block");
                         addMethod(result, "post_install", "&block");
                       }
                     });
  }

  private static void addMethod(@NotNull CompletionResultSet result,
                                @NonNls @NotNull String name,
                                @NonNls @Nullable String paramString) {
    // Bold marks these as DSL keywords in the lookup list.
    LookupElementBuilder element = LookupElementBuilder.create(name).withBoldness(true);
    // A null signature, as for `use_frameworks!`, shows the name with no parentheses at all.
    if (paramString != null) {
      element = element.withTailText("(" + paramString + ")");
    }
    // The tail type adds a space after the accepted name so arguments can be typed straight away.
    result.addElement(TailTypeDecorator.withTail(element, TailType.HUMBLE_SPACE_BEFORE_WORD));
  }

  @NotNull
  private static RSymbol createSymbol(@NotNull final PsiElement context, @NotNull final String name,
                                      @Nullable final String forcedQuote) {
    // The quote is forced only when the caller passes one; otherwise a single quote is offered as
    // the default and the factory may choose the form of the symbol.
    final RSymbol symbol = RubyElementFactory.createSymbol(context, name, forcedQuote == null ? "'" : forcedQuote, forcedQuote != null);
    return symbol;
  }
}
