/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. What requests and responses share: headers and body.
 */
package net.rim.firefly.http;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpMessage {

  private final Map<String, String> _headers = new LinkedHashMap<String, String>();
  private byte[] _body;

  public Map<String, String> getHeaders() {
    return _headers;
  }

  public void setHeader(String name, String value) {
    _headers.put(name, value);
  }

  public byte[] getBody() {
    return _body;
  }

  public void setBody(byte[] body) {
    _body = body;
  }
}
