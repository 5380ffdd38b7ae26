/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. A fixed username and password.
 */
package net.rim.firefly.http.authentication;

public class SimpleHttpCredentialsProvider implements HttpCredentialsProvider {

  private final String _username;
  private final String _password;

  public SimpleHttpCredentialsProvider(String username, String password) {
    _username = username;
    _password = password;
  }

  public String getUsername() {
    return _username;
  }

  public String getPassword() {
    return _password;
  }
}
