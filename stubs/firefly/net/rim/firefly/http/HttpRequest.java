/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. An HTTP request: method, headers and body.
 */
package net.rim.firefly.http;

public class HttpRequest extends HttpMessage {

  private HttpMethod _method;

  public HttpMethod getMethod() {
    return _method;
  }

  public void setMethod(HttpMethod method) {
    _method = method;
  }
}
