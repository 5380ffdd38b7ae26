/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. One HTTP exchange with a URL, made through the JDK's HttpURLConnection on a worker
 * thread of the client: the handler fills the request, receives the response, and is told of any
 * failure through onError.
 */
package net.rim.firefly.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import net.rim.firefly.ConnectionTimeoutException;
import net.rim.firefly.IOTimeoutException;
import net.rim.firefly.http.authentication.HttpCredentialsProvider;

public class HttpCall {

  private final URL _url;
  private final HttpClientHandler _handler;
  private final HttpClientConfiguration _configuration;
  private final HttpClient _client;
  private HttpCredentialsProvider _credentialsProvider;

  HttpCall(URL url, HttpClientHandler handler, HttpClientConfiguration configuration, HttpClient client) {
    _url = url;
    _handler = handler;
    _configuration = configuration;
    _client = client;
  }

  public void setCredentialsProvider(HttpCredentialsProvider credentialsProvider) {
    _credentialsProvider = credentialsProvider;
  }

  /**
   * Returns at once; the exchange runs on a worker thread of the client.
   */
  public void send() {
    _client.execute(new Runnable() {
      public void run() {
        try {
          _handler.receiveHttpResponse(exchange());
        } catch (Throwable t) {
          _handler.onError(t);
        }
      }
    });
  }

  private HttpResponse exchange() throws Exception {
    HttpRequest request = new HttpRequest();
    _handler.getHttpRequest(request);

    HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
    connection.setConnectTimeout((int) _configuration.getConnectionTimeout());
    connection.setReadTimeout((int) _configuration.getIoTimeout());
    connection.setRequestMethod(request.getMethod().name());
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    if (_credentialsProvider != null) {
      String userPass = _credentialsProvider.getUsername() + ":" + _credentialsProvider.getPassword();
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
    }
    byte[] body = request.getBody();
    if (body != null) {
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
    }
    try {
      connection.connect();
    } catch (SocketTimeoutException e) {
      throw new ConnectionTimeoutException(e);
    }

    HttpResponse response = new HttpResponse();
    try {
      if (body != null) {
        try (OutputStream os = connection.getOutputStream()) {
          os.write(body);
        }
      }
      response.setStatusCode(connection.getResponseCode());
      response.setStatusDescription(connection.getResponseMessage());
      InputStream is = response.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (is == null) {
        response.setBody(new byte[0]);
      } else {
        try (InputStream in = is) {
          response.setBody(in.readAllBytes());
        }
      }
    } catch (SocketTimeoutException e) {
      throw new IOTimeoutException(e);
    }
    return response;
  }
}
