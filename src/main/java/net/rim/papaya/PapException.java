/*
 * Base checked exception for PAP failures; the status constructor builds a message like "PAP
 * status: 2002: desc", while the Throwable constructor keeps the cause for getCause.
 */
package net.rim.papaya;

public class PapException extends Exception {
  private Throwable _cause;

  public PapException(String message) {
    super(message);
  }

  public PapException(int statusCode, String statusDescription) {
		super("PAP status: " + statusCode + ": " + statusDescription);
	}

  public PapException(Throwable throwable) {
   	_cause = throwable;
  }

  public Throwable getCause() {
    return _cause;
  }
}
