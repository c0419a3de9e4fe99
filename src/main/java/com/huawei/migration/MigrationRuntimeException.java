package com.huawei.migration;

/**
 * The Class MigrationRuntimeException.
 */
public class MigrationRuntimeException extends RuntimeException {

  /**
   * Instantiates a new migration runtime exception.
   *
   * @param message the message
   */
  public MigrationRuntimeException( String message ) {
    // Unchecked, so callers need not declare it; only the message is kept.
    super( message );
  }

  /**
   * Instantiates a new migration runtime exception.
   *
   * @param cause the cause
   */
  public MigrationRuntimeException( Throwable cause ) {
    // Wraps a checked cause as unchecked, keeping it for stack traces.
    super( cause );
  }
}
