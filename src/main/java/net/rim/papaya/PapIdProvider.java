package net.rim.papaya;

public interface PapIdProvider {
  /**
   * Get the next available unique message ID.
   *
   * @return the message ID.
   */
  PapMessageID next() throws PapException;
}
