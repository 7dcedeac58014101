/*
 * Renders an NSArray or NSDictionary by sending Objective-C messages through the debugger driver:
 * the value text is the element count, and children come from an enumerator obtained on the first
 * expansion. The renderer keeps the enumerator, its kind and the running index between calls, so
 * each expansion request resumes the same enumeration and adds the next batch. Dictionary entries
 * pair each enumerated key with the object looked up for it.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.cidr.execution.debugger.OCDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.backend.ValueCaster;
import com.jetbrains.cidr.execution.debugger.evaluation.OCDictionaryEntryValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;
import com.jetbrains.cidr.execution.debugger.evaluation.OCValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Renders NSArray or NSDictionary values.
 * Children are fetched in batches through the collection's enumerator; when more children remain
 * after a batch, 'tooManyChildren' is called.
 */

public class NSCollectionValueRenderer extends ContainerValueRenderer {

  /**
   * Set on first expansion from whether the object responds to keyEnumerator, then reused.
   */
  private boolean isDictionary;
  /**
   * Created once and kept, so repeated expansions advance the same enumeration instead of
   * restarting it.
   */
  private LLValue myEnumerator;
  /**
   * Number of children already emitted; also the label of the next dictionary entry.
   */
  private int myCurrentIndex;
  private ValueCaster myCaster;

  public NSCollectionValueRenderer(OCPhysicalValue cidrPhysicalValue, ValueCaster caster) {
    super(cidrPhysicalValue);
    myCaster = caster;
  }


  @Override
  @NotNull
  protected String doComputeValue(@NotNull DebuggerBackendDriver driver) {
    return getCountDisplayString(computeChildrenCount(driver));
  }

  @NotNull
  @Override
  public String getChildEvaluationExpression(@NotNull OCPhysicalValue child) {
    return myCaster.castIfNeeded( child.getVar() );
  }

  @Override
  protected int doComputeChildrenCount(@NotNull DebuggerBackendDriver driver) {
    try {
      String pointer = myValue.getReferenceExpression();
      // The count message is cast to unsigned int so the backend returns a number instead of an
      // object.
      LLValue count = driver.evaluate(getThreadId(), getFrame(), myCaster.castIDToNumber("[" + pointer + " count]", "unsigned int"));
      final String value = count.getValue();
      int res = 0;
      try {
        res = Integer.parseInt(value);
      }
      catch (NumberFormatException nfe) {
        // When the backend prints the count in hex, only a leading 0x run is taken: "0x1a" gives
        // substring "1a", parsed base 16 as 26; any other unparsable text leaves the count at 0.
        final List<String> matches = StringUtil.findMatches(value, Pattern.compile("^(0x\\p{XDigit}+)"));
        if (1 == matches.size()) {
          res = Integer.parseInt(matches.get(0).substring(2), 16);
        }
      }
      return res;
    }
    catch (ExecutionException e) {
      OCDebuggerLog.LOG.debug(e);
      // Failure to evaluate the count is logged and treated as an empty collection.
      return 0;
    }
  }

  @Override
  protected void doComputeChildren(@NotNull DebuggerBackendDriver driver, @NotNull XCompositeNode container) throws ExecutionException {
    final int count = computeChildrenCount(driver);
    String self = myValue.getReferenceExpression();
    if (myEnumerator == null) {
      LLValue respondsToKeyEnumerator =
        driver.evaluate(getThreadId(), getFrame(), myCaster.castIDToNumber("[" + self + " respondsToSelector:@selector(keyEnumerator)]", "int"));

      // An object that answers keyEnumerator is handled as a dictionary and its keys are
      // enumerated; otherwise objectEnumerator yields the elements directly.
      isDictionary = respondsToKeyEnumerator.isTrue();

      if (isDictionary) {
        myEnumerator = driver.evaluate(getThreadId(), getFrame(), myCaster.castIfNeeded("[" + self + " keyEnumerator]", "id"));
      }
      else {
        myEnumerator = driver.evaluate(getThreadId(), getFrame(), myCaster.castIfNeeded("[" + self + " objectEnumerator]", "id"));
      }
    }

    List<OCValue> children = new ArrayList<OCValue>(getBatchSize());

    // If the enumerator message did not return a usable pointer, no children are added.
    if (!myEnumerator.isValidPointer()) {
      return;
    }

    String enumeratorVar = myEnumerator.getReferenceExpression();

    while (true) {
      if (container.isObsolete()) return;

      LLValue next = driver.evaluate(getThreadId(), getFrame(), myCaster.castIfNeeded("[" + enumeratorVar + " nextObject]", "id"));

      OCValue child;
      if (isDictionary) {
        LLValue object = driver.evaluate(getThreadId(), getFrame(),
                                         myCaster.castIfNeeded("[" + self + " objectForKey: " + myCaster.castIfNeeded( next.getReferenceExpression() , "id")+ "]", "id"));
        child = new OCDictionaryEntryValue(myValue.getProcess(), driver, myValue.getPosition(), myValue, "[" + myCurrentIndex + "]", next, object);
      }
      else {
        child = createElementValue(driver, next, myCurrentIndex);
      }

      children.add(child);
      myCurrentIndex ++;

      // Stops at the end of the collection or at each batch boundary: with count 250 and a batch
      // size of 100, the first call emits indices 0 to 99 and reports 150 remaining, the second
      // emits 100 to 199, the third 200 to 249.
      if (myCurrentIndex == count || myCurrentIndex % getBatchSize() == 0) {
        //Done, notify of too many children or add the last batch
        OCValue.addAllTo(children, container);

        int remaining = count - myCurrentIndex;

        if (remaining > 0) {
          container.tooManyChildren(remaining);
        }

        break;
      }
    }
  }
}
