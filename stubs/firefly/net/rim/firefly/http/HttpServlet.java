/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. Answers the HTTP requests that its host receives: the host hands each request in with
 * a response whose complete() sends the answer back.
 */
package net.rim.firefly.http;

public interface HttpServlet {

  void receive(HttpRequest httpRequest, HttpResponse httpResponse);

  void onError(Throwable t);
}
