/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. Reported to a call's handler when the peer did not answer within the I/O timeout.
 */
package net.rim.firefly;

public class IOTimeoutException extends Exception {
  public IOTimeoutException(Throwable cause) {
    super(cause);
  }
}
