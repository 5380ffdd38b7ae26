/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. The HTTP request methods a call may use.
 */
package net.rim.firefly.http;

public enum HttpMethod {
  POST
}
