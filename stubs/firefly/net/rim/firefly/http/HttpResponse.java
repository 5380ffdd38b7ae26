/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. An HTTP response: status, headers and body. A servlet fills it and calls complete(),
 * which hands it to the completion given by whoever serves the servlet.
 */
package net.rim.firefly.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class HttpResponse {

  private final Map<String, String> _headers = new LinkedHashMap<String, String>();
  private final Consumer<HttpResponse> _completion;
  private int _statusCode;
  private String _statusDescription;
  private byte[] _body;

  public HttpResponse() {
    this(null);
  }

  public HttpResponse(Consumer<HttpResponse> completion) {
    _completion = completion;
  }

  public int getStatusCode() {
    return _statusCode;
  }

  public void setStatusCode(int statusCode) {
    _statusCode = statusCode;
  }

  public String getStatusDescription() {
    return _statusDescription;
  }

  public void setStatusDescription(String statusDescription) {
    _statusDescription = statusDescription;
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

  public void complete() {
    if (_completion != null) {
      _completion.accept(this);
    }
  }
}
