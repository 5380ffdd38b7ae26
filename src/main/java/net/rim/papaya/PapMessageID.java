package net.rim.papaya;

public interface PapMessageID {
  /**
   * Get the unique (within a certain context) message ID.
   *
   * @return the message ID.
   */
  String getID();
}
