/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. The credentials a call sends with HTTP Basic authorization.
 */
package net.rim.firefly.http.authentication;

public interface HttpCredentialsProvider {

  String getUsername();

  String getPassword();
}
