/*
 * Signals a malformed PAP message and carries the offending fragment text, which PapTransport's
 * listener passes into its bad-message response.
 */
package net.rim.papaya;

public class PapMessageFormatException extends PapException {
  private String _badFragment;

  public PapMessageFormatException(String message, String fragment) {
    super(message);
    _badFragment = fragment;
  }

  public PapMessageFormatException(Throwable throwable) {
    super(throwable);
  }

  public String getBadFragment() {
    return _badFragment;
  }
}
