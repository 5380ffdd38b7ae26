/*
 * Transport settings with PAP defaults: connection timeout 20000, I/O timeout 60000 and shutdown
 * timeout 40000, with validation off and a listener URL that stays null until it is set.
 * PapTransport reads the listener URL only in its constructor, so the URL has to be set before
 * then. The validation flag is read on each push and each notification, and the shutdown timeout
 * is read when stop runs.
 */
package net.rim.papaya;

import net.rim.firefly.TransportConfiguration;

public class PapTransportConfiguration extends TransportConfiguration {

  private static final long DEFAULT_TRANSPORT_SHUTDOWN_TIMEOUT = 40000;
  private static final long DEFAULT_TRANSPORT_CONNECTION_TIMEOUT = 20000;
  private static final long DEFAULT_TRANSPORT_IO_TIMEOUT = 60000;
  private static final boolean DEFAULT_USE_VALIDATION = false;

  private long _transportShutdownTimeout;
  private boolean _papValidation;
  private String _papListenerURL;

  public PapTransportConfiguration() {
    super();
    setConnectionTimeout(DEFAULT_TRANSPORT_CONNECTION_TIMEOUT);
    setIoTimeout(DEFAULT_TRANSPORT_IO_TIMEOUT);
    _transportShutdownTimeout = DEFAULT_TRANSPORT_SHUTDOWN_TIMEOUT;
    _papValidation = DEFAULT_USE_VALIDATION;
  }

  public long getTransportShutdownTimeout() {
    return _transportShutdownTimeout;
  }

  public void setTransportShutdownTimeout(long timeout) {
    this._transportShutdownTimeout = timeout;
  }

  public boolean isPapValidation() {
    return _papValidation;
  }

  public void setPapValidation(boolean validation) {
    _papValidation = validation;
  }

  public String getPapListenerURL() {
    return _papListenerURL;
  }

  public void setPapListenerURL(String listenerURL) {
    _papListenerURL = listenerURL;
  }

}
