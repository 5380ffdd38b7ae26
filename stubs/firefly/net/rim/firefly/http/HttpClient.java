/*
 * Stand-in for the HTTP transport net.rim.firefly that the library was written against; no registry
 * serves it. Runs the calls it creates on its own worker threads, from start() until stop().
 */
package net.rim.firefly.http;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpClient {

  private static final int WORKER_THREADS = 4;

  private final HttpClientConfiguration _configuration;
  private ExecutorService _workers;

  public HttpClient(HttpClientConfiguration configuration) {
    _configuration = configuration;
  }

  public void start() throws IOException {
    _workers = Executors.newFixedThreadPool(WORKER_THREADS);
  }

  /**
   * Lets the calls already sent finish, waiting for them up to the timeout.
   *
   * @param timeout the longest wait in milliseconds
   */
  public void stop(long timeout) {
    if (_workers == null) {
      return;
    }
    _workers.shutdown();
    try {
      _workers.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public HttpCall createHttpCall(URL url, HttpClientHandler handler) {
    return new HttpCall(url, handler, _configuration, this);
  }

  void execute(Runnable task) {
    _workers.execute(task);
  }
}
