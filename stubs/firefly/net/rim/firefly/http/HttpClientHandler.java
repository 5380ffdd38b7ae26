/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. What a call asks of its owner: the request to send, what to do with the response, and
 * what to do when the exchange or either step fails.
 */
package net.rim.firefly.http;

public interface HttpClientHandler {

  void getHttpRequest(HttpRequest httpRequest) throws Exception;

  void receiveHttpResponse(HttpResponse httpResponse) throws Exception;

  void onError(Throwable t);
}
