/*
 * Declares three Objective-C editor actions that generate XCTest setUp, tearDown and test methods.
 * Each nested constructor gives the shared base action an XCTest handler and the OBJ_C language
 * kind; the handler is built from a localized command title and a template file name.
 */
package com.jetbrains.cidr.generate.actions;

import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.generate.handlers.OCXCTestGenerateTestHandler;
import com.jetbrains.cidr.lang.CLanguageKind;

/**
 * Only a container for the static nested actions; it holds no state of its own.
 */
public class OCXCTestGenerateActions
{
  public static class OCXCTestGenerateSetUpAction extends OCBaseGenerateTestAction
  {
    public OCXCTestGenerateSetUpAction()
    {
      super(new OCXCTestGenerateTestHandler(AppCodeBundle.message("generate.action.setup"), "XCTest SetUp Method.m"), CLanguageKind.OBJ_C);
    }
  }

  public static class OCXCTestGenerateTearDownAction extends OCBaseGenerateTestAction
  {
    public OCXCTestGenerateTearDownAction()
    {
      super(new OCXCTestGenerateTestHandler(AppCodeBundle.message("generate.action.teardown"), "XCTest TearDown Method.m"),
            CLanguageKind.OBJ_C);
    }
  }

  public static class OCXCTestGenerateTestAction extends OCBaseGenerateTestAction
  {
    public OCXCTestGenerateTestAction()
    {
      super(new OCXCTestGenerateTestHandler(AppCodeBundle.message("generate.action.test"), "XCTest Test Method.m"), CLanguageKind.OBJ_C);
    }
  }
}
