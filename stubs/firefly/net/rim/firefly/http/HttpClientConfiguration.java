/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. Gives the HTTP client the timeouts of a transport configuration.
 */
package net.rim.firefly.http;

import net.rim.firefly.TransportConfiguration;

public class HttpClientConfiguration {

  private final TransportConfiguration _transportConfiguration;

  public HttpClientConfiguration(TransportConfiguration transportConfiguration) {
    _transportConfiguration = transportConfiguration;
  }

  long getConnectionTimeout() {
    return _transportConfiguration.getConnectionTimeout();
  }

  long getIoTimeout() {
    return _transportConfiguration.getIoTimeout();
  }
}
