/*
 * Shared PAP protocol values: numeric status codes, delivery method names, timestamp format, XML
 * element and attribute names, message type numbers, version strings and the text pieces that make
 * up a PAP 2.0 document prologue. PapTransport reads the status codes to choose between ack and
 * the different nack exceptions, and the message type numbers to accept only result notifications.
 */
package net.rim.papaya;

public class PapConstants {

  /* Response Codes */

  // OK codes
  public static final int SC_OK = 1000;
  /**
   * Status codes are grouped by thousands digit: 1xxx success, 2xxx client error, 3xxx server
   * error, 4xxx service error. PapTransport treats only SC_OK (1000) as delivered, so a
   * notification carrying 1001 still ends in a nack.
   */
  public static final int SC_ACCEPTED_FOR_PROCESSING = 1001;

  // Client error codes
  public static final int SC_BAD_REQUEST = 2000;
  /**
   * A notification carrying 2002 is turned into a DestinationException nack.
   */
  public static final int SC_ADDRESS_ERROR = 2002;
  public static final int SC_DUPLICATE_PUSH_ID = 2007;

  // Server error codes
  public static final int SC_INTERNAL_SERVER_ERROR = 3000;
  public static final int SC_VERSION_NOT_SUPPORTED = 3002;
  public static final int SC_MULTIPLE_ADDRESSES_NOT_SUPPORTED = 3005;
  public static final int SC_SPECIFIED_DELIVERY_METHOD_NOT_POSSIBLE = 3007;

  // Service error codes
  public static final int SC_SERVICE_FAILURE = 4000;
  /**
   * Both 4000 and 4001 become NetworkingException nacks; any code not singled out in PapTransport
   * becomes a plain PapException nack.
   */
  public static final int SC_SERVICE_UNAVAILABLE = 4001;
	
  /* Delivery Methods */
  public static final String DELIVERY_METHOD_UNCONFIRMED = "unconfirmed";
  public static final String DELIVERY_METHOD_CONFIRMED = "confirmed";

  /* PAP timing related constants */
  public static final String PAP_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  /**
   * The date pattern writes a literal Z instead of a zone offset, so it only gives correct text
   * when the formatter's time zone is set to this GMT value.
   */
  public static final String PAP_TIMEZONE = "GMT";

  /* PAP Content Type */
  public static final String PAP_CONTENT_TYPE = "application/xml";

  /* PAP XML Namespace URI */
  public static final String PAP_NAMESPACE_URI = "";

  /* PAP XML elements and attributes */
  public static final String BADMESSAGE_RESPONSE_ELEMENT = "badmessage-response";
  public static final String PUSH_RESPONSE_ELEMENT = "push-response";
  public static final String PUSH_MESSAGE_ELEMENT = "push-message";
  public static final String RESPONSE_RESULT_ELEMENT = "response-result";
  public static final String NOTIFICATION_MESSAGE_ELEMENT = "resultnotification-message";
  public static final String NOTIFICATION_RESPONSE_ELEMENT = "resultnotification-response";
  public static final String QUALITY_OF_SERVICE_ELEMENT = "quality-of-service";
  public static final String ADDRESS_ELEMENT = "address";
  public static final String PUSH_ID_ATTRIBUTE = "push-id";
  public static final String CODE_ATTRIBUTE = "code";
  public static final String DESC_ATTRIBUTE = "desc";
  public static final String ADDRESS_ATTRIBUTE = "address-value";
  public static final String DELIVERY_METHOD_ATTRIBUTE = "delivery-method";
  public static final String PUSH_NOTIFY_ATTRIBUTE = "ppg-notify-requested-to";

  /* WAPPUSH Addressing Scheme specific strings */

  public static final String WAPPUSH_PREFIX = "WAPPUSH=";
  public static final String WAPPUSH_SUFFIX = "%3A";
  public static final String WAPPUSH_PORT_SUFFIX = "/TYPE=USER@rim.net";

  /* Miscellaneous */

  public static final String PAP_PRODUCT_NAME = "Research In Motion Limited - Application Gateway";
  public static final int BAD_MESSAGE_FRAGMENT_LEN = 100;

  // Message Types

	public static final int PAP_PUSH_MESSAGE = 1;
	/**
	 * Message types run from 1 to 5, with -1 for an unrecognised document; PapTransport's listener
	 * accepts only PAP_NOTIFICATION_MESSAGE (3) and reports any other value as a bad message whose
	 * fragment is that number as text.
	 */
	public static final int PAP_PUSH_RESPONSE = 2;
	public static final int PAP_NOTIFICATION_MESSAGE = 3;
	public static final int PAP_NOTIFICATION_RESPONSE = 4;
	public static final int PAP_BADMESSAGE_RESPONSE = 5;
  public static final int PAP_INVALID_MESSAGE = -1;

  /* PAP Version String */

  public static final String PAP10_VER = "1.0";
  public static final String PAP20_VER = "2.0";
  public static final String PAP20_VER_WILDCARD = "2.*";
  /**
   * A version string such as "2.1" begins with this prefix while "1.0" does not, so a prefix test
   * separates any 2.x version from 1.0.
   */
  public static final String PAP20_VER_SUPPORTED_PREFIX = "2.";

  /* PAP DocType Related Constants */
  
  public static final String PAP_DTD_PUBLIC_ID_PREFIX = "-//WAPFORUM//DTD PAP ";
  /**
   * The public ID prefix ends in a space so a version string can follow it directly.
   */
  public static final String PAP_DTD_PUBLIC_ID_SUFFIX = "//EN";
  public static final String PAP_DTD_LOCATION_PREFIX = "http://www.wapforum.org/DTD/pap_";
  public static final String PAP_DTD_LOCATION_SUFFIX = ".dtd";

  /* PAP PI Related Constants */
  
  public static final String PAP_PI_TARGET = "wap-pap-ver";
  /**
   * DOCTYPE_PAP20_DECLARATION concatenates these pieces into one DOCTYPE that names version 2.0 in
   * both the public ID and the DTD file name, with an internal subset holding a processing
   * instruction whose target is PAP_PI_TARGET and whose supported-versions value is also 2.0.
   */
  public static final String PAP_PI_VERSION_STR = "supported-versions";

  /* PAP DOCTYPE Declarations with PI */
  
  public static final String DOCTYPE_PAP20_DECLARATION = 
    "<!DOCTYPE pap PUBLIC \"" + PAP_DTD_PUBLIC_ID_PREFIX + PAP20_VER +
    PAP_DTD_PUBLIC_ID_SUFFIX + "\" \"" + PAP_DTD_LOCATION_PREFIX + PAP20_VER +
    PAP_DTD_LOCATION_SUFFIX + "\" [<?" + PAP_PI_TARGET + " " + PAP_PI_VERSION_STR +
    "=\"" + PAP20_VER + "\"?>]>"; 
  
  /* PAP Utility Strings */
  
  public static final String XML_DECLARATION = "<?xml version=\"1.0\"?>";
  /**
   * Carriage return followed by line feed.
   */
  public static final String PAP_NEWLINE = "\r\n";
  
}
