/*
 * PapException subtype that PapTransport's expiry task passes to nack for timed-out pushes.
 */
package net.rim.papaya;

public class ExpiredPushException extends PapException {
  public ExpiredPushException(String message) {
    super(message);
  }

  public ExpiredPushException(Throwable throwable) {
    super(throwable);
  }
}
