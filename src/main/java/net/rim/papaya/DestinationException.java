package net.rim.papaya;

/**
 * Exception resulting from an incorrect Destination specified in a 
 * push invocation.
 */
public class DestinationException extends PapException {
  public DestinationException(int statusCode, String statusDescription) {
    super(statusCode, statusDescription);
  }

  public DestinationException(Throwable throwable) {
    super(throwable);
  }
}
