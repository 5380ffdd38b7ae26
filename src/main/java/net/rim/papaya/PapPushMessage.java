package net.rim.papaya;

import java.util.Map;

/**
 * All the the properties associated with a Pap push message.
 */
public interface PapPushMessage {
  /**
   * Get the destination address for this pap message.
   *
   * @return the destination address
   */
  String getDestinationAddress();

  /**
   * Get the username of the pushInitator for this push.
   *
   * @return the usename
   */
  String getPushInitiatorUsername();

  /**
   * Get the password of the pushInitator for this push.
   *
   * @return the password
   */
  String getPushInitiatorPassword();

  /**
   * Get the port where to deliver this message
   *
   * @return the port
   */
  int getDevicePort();

  /**
   * Get the payload content type for this pap push message.
   *
   * @return a content type
   */
  String getPayloadContentType();

  /**
   * Get the headers that accompany this PAP push message
   * Headers are key, value pairs accompanied with this message
   *
   * @return additional headers
   */
  Map<String, String> getHeaders();

  /**
   * Get the binary payload for this pap push message
   *
   * @return the pap push messages binary data.
   */
  byte[] getPayload();

  /**
   * Get the time to live for this pap push messages
   *
   * @return time to live value in milliseconds
   *
   */
  long getPapTimeToLive();

  /**
   * Delivery acknowledgement from the transport.
   */
  void ack();

  /**
   * Delivery negative acknowledgement from the transport.
   *
   * @param t the deliveryException for the failure
   */
  void nack(Throwable t);
}
