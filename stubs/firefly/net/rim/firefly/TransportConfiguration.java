/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. Holds the timeouts, in milliseconds, that the HTTP client applies to each call.
 */
package net.rim.firefly;

public class TransportConfiguration {

  private long _connectionTimeout;
  private long _ioTimeout;

  public long getConnectionTimeout() {
    return _connectionTimeout;
  }

  public void setConnectionTimeout(long timeout) {
    _connectionTimeout = timeout;
  }

  public long getIoTimeout() {
    return _ioTimeout;
  }

  public void setIoTimeout(long timeout) {
    _ioTimeout = timeout;
  }
}
