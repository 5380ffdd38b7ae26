/*
 * PapException subtype; PapTransport nacks with it when a notification reports status 4000 or
 * 4001.
 */
package net.rim.papaya;

public class NetworkingException extends PapException {
	public NetworkingException(int statusCode, String statusDescription) {
		super(statusCode, statusDescription);
	}

  	public NetworkingException(Throwable throwable) {
    	super(throwable);
	}
}
