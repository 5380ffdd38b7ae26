/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. Reported to a call's handler when no connection was made within the connection timeout.
 */
package net.rim.firefly;

public class ConnectionTimeoutException extends Exception {
  public ConnectionTimeoutException(Throwable cause) {
    super(cause);
  }
}
