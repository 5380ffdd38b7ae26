/*
 * Pairs a push with an absolute deadline, set at construction to the current time plus the
 * message's time to live in milliseconds.
 */
package net.rim.papaya;

class ExpirablePapPush {
  private PapPushMessage _papPushMessage;
  private long _expireTime;

  ExpirablePapPush(PapPushMessage papPushMessage) {
    _papPushMessage = papPushMessage;
    _expireTime = System.currentTimeMillis() + _papPushMessage.getPapTimeToLive();
  }

  /**
   * True only once the clock is strictly past the deadline.
   */
  boolean isExpired() {
    return System.currentTimeMillis() > _expireTime;
  }

  PapPushMessage getPapPushMessage() {
    return _papPushMessage;
  }
}
