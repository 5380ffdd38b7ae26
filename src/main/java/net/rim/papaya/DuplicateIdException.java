/*
 * PapException subtype built either from a PAP status code and description or from a cause.
 */
package net.rim.papaya;

public class DuplicateIdException extends PapException {
  public DuplicateIdException(int statusCode, String statusDescription) {
    super(statusCode, statusDescription);
  }

  public DuplicateIdException(Throwable throwable) {
    super(throwable);
  }
}
