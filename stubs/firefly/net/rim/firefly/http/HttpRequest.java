/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. An HTTP request: method, headers and body.
 */
package net.rim.firefly.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

  private final Map<String, String> _headers = new LinkedHashMap<String, String>();
  private HttpMethod _method;
  private byte[] _body;

  public HttpMethod getMethod() {
    return _method;
  }

  public void setMethod(HttpMethod method) {
    _method = method;
  }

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
