/*
 * Reports a bundle that fails to open as a zip archive as a validation failure with a fixed
 * message, keeping the ZipException as its cause.
 */
package com.android.tools.build.bundletool.model.exceptions;

import java.util.zip.ZipException;

public class BundleInvalidZipException extends ValidationException {
  public BundleInvalidZipException(ZipException cause) {
    super("Bundle is not a valid zip file", cause);
  }
}
