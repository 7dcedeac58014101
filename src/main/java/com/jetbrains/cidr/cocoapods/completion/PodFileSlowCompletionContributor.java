/*
 * Offers completion inside Podfile `pod` calls, with pod names for one argument position and the
 * known versions of the already named pod for another. The constructor registers four providers,
 * one for each pairing of those positions with a bare constant or a string literal. A bare
 * constant gets its text wrapped in double quotes, while text inside a literal is inserted as is.
 * Every provider blocks in getAvailablePodsSync until the pod list comes back from CocoaPodsUtils,
 * either returned directly or published on the application message bus.
 */
package com.jetbrains.cidr.cocoapods.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.concurrency.AsyncFutureFactory;
import com.intellij.concurrency.AsyncFutureResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.cocoapods.PodDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals.RStringLiteral;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant;

public class PodFileSlowCompletionContributor extends CocoaPodsCompletionContributorBase {
  public PodFileSlowCompletionContributor() {
    addPodNames();
    addPodVersions();
  }

  private void addPodNames() {
    extendWithPodNames(1, RConstant.class, true);
    extendWithPodNames(1, RStringLiteral.class, false);
  }

  private void addPodVersions() {
    extendPodVersions(RConstant.class, true);
    extendPodVersions(RStringLiteral.class, false);
  }

  private void extendPodVersions(@NotNull Class<? extends RPsiElement> argClass, final boolean quote) {
    extendForPodFile(callArgCapture("pod", 1, 1, argClass), new CompletionProvider<CompletionParameters>() {
      protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
        final RCall call = capturedCall(context);
        final List<RPsiElement> arguments = call.getArguments();
        // The pod name comes from the first argument, so a call with fewer than two arguments has
        // nothing to match versions against.
        if (arguments.size() < 2) {
          return ;
        }

        // If the first argument's text cannot be obtained, no versions are offered.
        final String podName = RubyPsiUtil.getElementText(arguments.get(0));
        if (podName == null) {
          return ;
        }

        final Collection<PodDescriptor> pods = getAvailablePodsSync();
        if (pods == null) {
          return ;
        }

        // Names are compared exactly and case-sensitively; an unknown pod name yields no
        // suggestions.
        final PodDescriptor pod = ContainerUtil.find(pods, descriptor -> descriptor.getName().equals(podName));
        if (pod == null) return ;

        for (String version : pod.getVersions()) {
          // For example, version 1.2.0 is inserted as "1.2.0" with quotes when completing a bare
          // constant, and as 1.2.0 inside a literal.
          final String completion = quote ? '"' + version + '"' : version;
          result.addElement(LookupElementBuilder.create(completion));
        }
      }
    });
  }

  private void extendWithPodNames(int argLevel, @NotNull Class<? extends RPsiElement> argClass, final boolean quote) {
    extendForPodFile(callArgCapture("pod", argLevel, 0, argClass), new CompletionProvider<CompletionParameters>() {
      protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext processingContext, @NotNull CompletionResultSet result) {
        final Collection<PodDescriptor> pods = getAvailablePodsSync();
        if (pods == null) return ;

        // Prefix matching ignores case, so typing "net" still matches a pod named "NetKit".
        result = result.caseInsensitive();
        for (PodDescriptor descriptor : pods) {
          String name = descriptor.getName();
          if (quote) name = StringUtil.wrapWithDoubleQuote(name);
          LookupElementBuilder element = LookupElementBuilder.create(name);

          // The first listed version is shown as greyed type text; a pod with an empty version
          // list gets no type text.
          final String latestVersion = ContainerUtil.getFirstItem(descriptor.getVersions());
          if (latestVersion != null) {
            element = element.withTypeText(latestVersion, true);
          }

          result.addElement(element);
        }
      }
    });
  }

  /**
   * Blocks until pods are available and returns null if waiting is interrupted or the update
   * reports an error. It has no overall time limit, so it ends only with a result, an error or a
   * cancellation.
   */
  @Nullable
  public static Collection<PodDescriptor> getAvailablePodsSync() {
    final AsyncFutureResult<Collection<PodDescriptor>> result = AsyncFutureFactory.getInstance().createAsyncFutureResult();

    // The listener is subscribed before the update is started so that a list published during
    // updateAvailablePods is not missed.
    final MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect();
    connection.subscribe(CocoaPodsUtils.PODS_TOPIC, new CocoaPodsUtils.PodsListener() {
      public void onUpdate(@NotNull Collection<PodDescriptor> pods) {
        result.set(pods);
      }

      @Override
      public void onUpdateError(@NonNls @NotNull String errorMessage) {
        result.setException(new Exception(errorMessage));
      }
    });

    try {
      // A non-null value means the list was ready at once; the finally block still disconnects the
      // listener.
      Collection<PodDescriptor> pods = CocoaPodsUtils.updateAvailablePods();

      if (pods != null) return pods;

      // wait in short steps so that cancellation is still noticed
      do {
        // This throws ProcessCanceledException when completion is cancelled. That exception is not
        // caught below, so it leaves the method, and the finally block disconnects the listener.
        ProgressManager.checkCanceled();

        try {
          // A result or error set by the listener ends the loop, while a timeout just starts
          // another round of 100 ms.
          return result.get(100, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException ignored) {

        }
      }
      while (true);
    }
    catch (InterruptedException | ExecutionException ignored) {
      // An error from onUpdateError arrives here as an ExecutionException.
      return null;
    }
    finally {
      // This runs on every exit, whether by return, error or cancellation, so the listener never
      // stays subscribed.
      connection.disconnect();
    }
  }
}
