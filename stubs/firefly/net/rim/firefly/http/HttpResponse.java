/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. An HTTP response: status, headers and body. A servlet fills it and calls complete(),
 * which hands it to the completion given by whoever serves the servlet.
 */
package net.rim.firefly.http;

import java.util.function.Consumer;

public class HttpResponse extends HttpMessage {

  private final Consumer<HttpResponse> _completion;
  private int _statusCode;
  private String _statusDescription;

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

  public void complete() {
    if (_completion != null) {
      _completion.accept(this);
    }
  }
}
