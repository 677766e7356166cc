package com.android.tools.build.bundletool.model.exceptions;

/** An input the tool can't work with; its message is meant for the user. */
public class ValidationException extends RuntimeException {
  public ValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
