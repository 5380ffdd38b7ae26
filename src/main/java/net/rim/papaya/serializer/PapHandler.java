/*
 * Collects the few fields of a PAP XML reply that the deserializer exposes: message type, push ID,
 * device PIN, status code and description, and the PAP version from the DOCTYPE. startElement
 * fills these from the attributes of recognized element names, and ignores all other elements.
 * resolveEntity serves an embedded DTD for PAP public identifiers and an empty input for anything
 * else, while error and fatalError rethrow so that problems abort the parse. State persists across
 * parses until reset, which the deserializer calls before each parse.
 */
package net.rim.papaya.serializer;

import java.io.ByteArrayInputStream;

import net.rim.papaya.PapConstants;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class PapHandler extends DefaultHandler
{

    /**
     * 2, 3 or 5 once startElement sees push-response, resultnotification-message or
     * badmessage-response; -1 after reset means none of them appeared.
     */
    private int _type;
    /**
     * Set only in resolveEntity, so it stays null when the document names no DTD matching the PAP
     * public identifier pattern.
     */
    private String _papVersion;

    private String _pushID;
    /**
     * Cut from an address-value between WAPPUSH= and the following %3A; null when no address
     * matched.
     */
    private String _devicePIN;
    /**
     * -1 after reset until a code attribute is read.
     */
    private int _statusCode;
    private String _statusDesc;

    /**
     * Constructor.
     */
    PapHandler()
    {
        // Starting from reset gives a fresh handler the same markers as a reused one.
        reset();
    }

    /**
     * Clears all state gathered from a previous message.
     */
    public void reset()
    {
        // Every field is cleared, so a reply lacking an element or attribute cannot report a value
        // left from the previous parse, e.g. a missing push-id reading as the last message's ID.
        _pushID = null;
        _devicePIN = null;
        _statusCode = -1;
        _statusDesc = null;
        _type = PapConstants.PAP_INVALID_MESSAGE;
        _papVersion = null;
    }

    /**
     * 
     * @return true if a valid message has been received.
     */
    public boolean isValid()
    {
        boolean isValid;
        // Only the type decides validity, except that a result notification must also have yielded
        // a device PIN; e.g. type 3 whose address lacks WAPPUSH= is invalid.
        switch (_type)
        {
        case PapConstants.PAP_PUSH_RESPONSE:
        case PapConstants.PAP_BADMESSAGE_RESPONSE:
            isValid = true;
            break;
        case PapConstants.PAP_NOTIFICATION_MESSAGE:
            isValid = (_devicePIN != null);
            break;
        default:
            isValid = false; // default to invalid
            break;

        }
        return isValid;
    }

    /**
     * Gets the PAP version from the DOCTYPE decl
     * 
     * @return PAP version numbers as string
     */
    public String getPapVersion()
    {
        // Holds the text between the public identifier's fixed prefix and its //EN suffix, as cut
        // out in resolveEntity.
        return _papVersion;
    }

    /**
     * 
     * @return the ID of the push message or null if not present.
     */
    public String getPushID()
    {
        return _pushID;
    }

    /**
     * 
     * @return the device PIN or null if not present.
     */
    public String getDevicePIN()
    {
        return _devicePIN;
    }

    /**
     * 
     * @return the status code
     */
    public int getStatusCode()
    {
        return _statusCode;
    }

    /**
     * 
     * @return the status description
     */
    public String getStatusDesc()
    {
        return _statusDesc;
    }

    /**
     * @see org.xml.sax.ContentHandler#startElement(String, String, String,
     *      Attributes)
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        // Elements are matched by exact qName, so a prefixed name such as pap:push-response is not
        // recognized.
        if ("push-response".equals(qName))
        {
            _type = PapConstants.PAP_PUSH_RESPONSE;
            setPushID(attributes);
        }
        else if ("response-result".equals(qName))
        {
            // response-result leaves the type alone and only supplies the code and description for
            // the enclosing push-response.
            setResultStatus(attributes);
        }
        else if ("resultnotification-message".equals(qName))
        {
            // A result notification carries its push-id, code and desc as attributes of the same
            // element.
            _type = PapConstants.PAP_NOTIFICATION_MESSAGE;
            setPushID(attributes);
            setResultStatus(attributes);
        }
        else if ("address".equals(qName))
        {
            // Each address element may set the PIN; one without the WAPPUSH= pattern leaves any
            // earlier value in place.
            setDevicePIN(attributes);
        }
        else if ("badmessage-response".equals(qName))
        {
            // badmessage-response sets no push ID, so getPushID stays null after reset.
            _type = PapConstants.PAP_BADMESSAGE_RESPONSE;
            setResultStatus(attributes);
        }
    }

    /**
     * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
     */
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException
    {
        // Identifiers that miss the pattern get an empty input, so the parser reads an empty DTD;
        // in validating mode the elements are then undeclared, which the parser reports through
        // error().
        InputSource entitySource = null;

        // Any DOCTYPE that follows the PAP public identifier pattern
        // is served from the local PAP 2.0 DTD and its version recorded.
        if (publicId == null || systemId == null || !publicId.endsWith("//EN")
                || !publicId.startsWith("-//WAPFORUM//DTD PAP "))
        {
            // never fetch any other external entity or DTD
            entitySource = new InputSource(new ByteArrayInputStream(new byte[0]));
        }
        else
        {
            // looks like a PAP DTD: use our local DTD anyway
            final int papVerBegin = "-//WAPFORUM//DTD PAP ".length();
            // Example: with the 21-character prefix and an identifier ending in 2.0//EN, 28
            // characters long, the cut runs from 21 to 24 and yields 2.0; the prefix followed
            // directly by //EN yields an empty string, and a 1.x identifier is still served the
            // local DTD but later fails the version check in validating mode.
            final int papVerEnd = publicId.length() - "//EN".length();
            _papVersion = publicId.substring(papVerBegin, papVerEnd);
            // A new stream wraps the byte array on every call, so each parse reads the DTD from
            // its start.
            entitySource = new InputSource(new ByteArrayInputStream(PAP_20_DTD));
        }
        // Never null, so the parser does not fall back to opening the system ID itself.
        return entitySource;
    }

    /**
     * @see org.xml.sax.ErrorHandler#error(SAXParseException)
     */
    public void error(SAXParseException exception) throws SAXException
    {
        // Rethrowing turns recoverable errors, such as validity errors when validating, into a
        // failed parse that deserialize reports as PapMessageFormatException; DefaultHandler would
        // otherwise ignore them.
        throw exception;
    }

    /**
     * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
     */
    public void fatalError(SAXParseException exception) throws SAXException
    {
        // Fatal errors pass on unchanged, so malformed XML ends the parse the same way.
        throw exception;
    }

    /**
     * @see org.xml.sax.ErrorHandler#warning(SAXParseException)
     */
    public void warning(SAXParseException exception)
    {
        // Warnings are dropped and parsing continues.
        ;
    }

    /**
     * 
     * @return the message type
     */
    public int getType()
    {
        return _type;
    }

    private void setDevicePIN(Attributes attributes)
    {
        String wapAddress = attributes.getValue("", "address-value");
        if (wapAddress != null)
        {
            // Example: WAPPUSH=1234abcd%3Arest gives pinStart at WAPPUSH=, pinEnd at the first %3A
            // after it, and the PIN 1234abcd; without either marker the PIN keeps its previous
            // value.
            int pinStart = wapAddress.indexOf("WAPPUSH=");
            // Searching for %3A from pinStart skips any occurrence before WAPPUSH=; when pinStart
            // is -1 the search starts at 0, but the check below discards that case.
            int pinEnd = wapAddress.indexOf("%3A", pinStart);
            if (pinStart != -1 && pinEnd != -1)
            {
                _devicePIN = wapAddress.substring(pinStart
                        + "WAPPUSH=".length(), pinEnd);
            }
        }
    }

    private void setPushID(Attributes attributes)
    {
        // Null when the element has no push-id attribute, and that null overwrites any earlier
        // value.
        _pushID = attributes.getValue("", "push-id");
    }

    private void setResultStatus(Attributes attributes)
    {
        String statusCodeStr = attributes.getValue("", "code");
        if (statusCodeStr != null)
        {
            // A non-numeric code makes parseInt throw NumberFormatException from inside the
            // callback; a missing code leaves the earlier value.
            _statusCode = Integer.parseInt(statusCodeStr);
        }
        // The description is always overwritten, so an element without desc clears one set by an
        // earlier element.
        _statusDesc = attributes.getValue("", "desc");
    }

    /**
     * Embedded DTD served for every PAP public identifier; validation checks replies against its
     * element declarations, and getBytes encodes it with the platform default charset.
     */
    private static final byte[] PAP_20_DTD = (
            "<!--\n"
                    + "Push Access Protocol (PAP) v2.0 Document Type Definition.\n"
                    + "Copyright Wireless Application Protocol Forum Ltd., 1998-2001.\n"
                    + "All rights reserved.\n"
                    + "PAP is an XML language. Typical usage:\n"
                    + "<?xml version=\"1.0\"?>\n"
                    + "<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\"\n"
                    + "\"http://www.wapforum.org/DTD/pap_2.0.dtd\"\n"
                    + "[<?wap-pap-ver supported-versions=\"2.0,1.*\"?>]>\n"
                    + "<pap>\n"
                    + "...\n"
                    + "</pap>\n"
                    + "Terms and conditions of use are available from the Wireless\n"
                    + "Application Protocol Forum Ltd. web site at\n"
                    + "http://www.wapforum.org/what/copyright.htm.\n"
                    + "-->\n"
                    + "\n"
                    + "\n"
                    + "<!ENTITY % Datetime \"CDATA\"> <!-- ISO date and time -->\n"
                    + "<!ENTITY % State \"(rejected | pending\n"
                    + "\t\t\t\t\t\t\t| delivered | undeliverable\n"
                    + "\t\t\t\t\t\t\t| expired | aborted\n"
                    + "\t\t\t\t\t\t\t| timeout | cancelled | unknown)\">\n"
                    + "\t\t\t\t\t\t\t\n"
                    + "<!-- PPG Message State -->\n"
                    + "<!ELEMENT pap ( push-message\n"
                    + "\t\t\t\t\t| push-response\n"
                    + "\t\t\t\t\t| cancel-message\n"
                    + "\t\t\t\t\t| cancel-response\n"
                    + "\t\t\t\t\t| resultnotification-message\n"
                    + "\t\t\t\t\t| resultnotification-response\n"
                    + "\t\t\t\t\t| statusquery-message\n"
                    + "\t\t\t\t\t| statusquery-response\n"
                    + "\t\t\t\t\t| ccq-message\n"
                    + "\t\t\t\t\t| ccq-response\n"
                    + "\t\t\t\t\t| badmessage-response) >\n"
                    + "\t\t\t\t\t\n"
                    + "<!ATTLIST pap\n"
                    + "product-name CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!-- ========================================= -->\n"
                    + "<!-- Declaration of push submission message -->\n"
                    + "<!-- ========================================= -->\n"
                    + "<!--this message goes from the Push Initiator to the push proxy gateway-->\n"
                    + "<!ELEMENT push-message ( address+, quality-of-service? ) >\n"
                    + "<!ATTLIST push-message\n"
                    + "\t\t\tpush-id CDATA #REQUIRED\n"
                    + "\t\t\treplace-push-id CDATA #IMPLIED\n"
                    + "\t\t\treplace-method ( pending-only | all ) \"all\"\n"
                    + "\t\t\tdeliver-before-timestamp %Datetime; #IMPLIED\n"
                    + "\t\t\tdeliver-after-timestamp %Datetime; #IMPLIED\n"
                    + "\t\t\tsource-reference CDATA #IMPLIED\n"
                    + "\t\t\tppg-notify-requested-to CDATA #IMPLIED\n"
                    + "\t\t\tprogress-notes-requested ( true | false ) \"false\"\n"
                    + ">\n"
                    + "<!ELEMENT address EMPTY >\n"
                    + "<!ATTLIST address\n"
                    + "address-value CDATA #REQUIRED\n"
                    + ">\n"
                    + "<!ELEMENT quality-of-service EMPTY >\n"
                    + "<!ATTLIST quality-of-service\n"
                    + "\t\t\tpriority ( high | medium | low ) \"medium\"\n"
                    + "\t\t\tdelivery-method ( confirmed | preferconfirmed | unconfirmed | notspecified ) \"notspecified\"\n"
                    + "\t\t\tnetwork CDATA #IMPLIED\n"
                    + "\t\t\tnetwork-required ( true | false ) \"false\"\n"
                    + "\t\t\tbearer CDATA #IMPLIED\n"
                    + "\t\t\tbearer-required ( true | false ) \"false\"\n"
                    + ">\n"
                    + "<!--this message goes from the push proxy gateway to the Push Initiator-->\n"
                    + "<!ELEMENT push-response ( progress-note*, response-result ) >\n"
                    + "<!ATTLIST push-response\n"
                    + "\t\t\tpush-id CDATA #REQUIRED\n"
                    + "\t\t\tsender-address CDATA #IMPLIED\n"
                    + "\t\t\tsender-name CDATA #IMPLIED\n"
                    + "\t\t\treply-time %Datetime; #IMPLIED\n"
                    + ">\n"
                    + "<!ELEMENT progress-note EMPTY >\n"
                    + "<!ATTLIST progress-note\n"
                    + "\t\tstage CDATA #REQUIRED\n"
                    + "\t\tnote CDATA #IMPLIED\n"
                    + "\t\ttime %Datetime; #IMPLIED\n"
                    + ">\n"
                    + "<!ELEMENT response-result EMPTY >\n"
                    + "<!ATTLIST response-result\n"
                    + "code CDATA #REQUIRED\n"
                    + "desc CDATA #IMPLIED\n"
                    + ">\n"
                    + "\n"
                    + "<!-- ========================================= -->\n"
                    + "<!-- Declaration of cancel operation -->\n"
                    + "<!-- ========================================= -->\n"
                    + "<!--this message goes from the Push Initiator to the push proxy gateway-->\n"
                    + "<!ELEMENT cancel-message ( address* ) >\n"
                    + "<!ATTLIST cancel-message\n"
                    + "\t\tpush-id CDATA #REQUIRED\n"
                    + ">\n"
                    + "<!--this message goes from the push proxy gateway to the Push Initiator-->\n"
                    + "<!ELEMENT cancel-response ( cancel-result+ ) >\n"
                    + "<!ATTLIST cancel-response\n"
                    + "\t\tpush-id CDATA #REQUIRED\n"
                    + ">\n"
                    + "<!ELEMENT cancel-result ( address* ) >\n"
                    + "<!ATTLIST cancel-result\n"
                    + "\t\tcode CDATA #REQUIRED\n"
                    + "\t\tdesc CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!-- ========================================= -->\n"
                    + "<!-- Declaration of notify result operation -->\n"
                    + "<!-- ========================================= -->\n"
                    + "<!--this message goes from the push proxy gateway to the Push Initiator-->\n"
                    + "<!ELEMENT resultnotification-message ( address, quality-of-service? ) >\n"
                    + "<!ATTLIST resultnotification-message\n"
                    + "\t\t\tpush-id CDATA #REQUIRED\n"
                    + "\t\t\tsender-address CDATA #IMPLIED\n"
                    + "\t\t\tsender-name CDATA #IMPLIED\n"
                    + "\t\t\treceived-time %Datetime; #IMPLIED\n"
                    + "\t\t\tevent-time %Datetime; #IMPLIED\n"
                    + "\t\t\tmessage-state %State; #REQUIRED\n"
                    + "\t\t\tcode CDATA #REQUIRED\n"
                    + "\t\t\tdesc CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!--this message goes from the Push Initiator to the push proxy gateway-->\n"
                    + "<!ELEMENT resultnotification-response ( address ) >\n"
                    + "<!ATTLIST resultnotification-response\n"
                    + "\t\t\tpush-id CDATA #REQUIRED\n"
                    + "\t\t\tcode CDATA #REQUIRED\n"
                    + "\t\t\tdesc CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!-- ========================================= -->\n"
                    + "<!-- Declaration of statusquery operation -->\n"
                    + "<!-- ========================================= -->\n"
                    + "<!--this message goes from the Push Initiator to the push proxy gateway-->\n"
                    + "<!ELEMENT statusquery-message ( address* ) >\n"
                    + "<!ATTLIST statusquery-message\n"
                    + "\t\t\tpush-id CDATA #REQUIRED\n"
                    + ">\n"
                    + "<!--this message goes from the push proxy gateway to the Push Initiator-->\n"
                    + "<!ELEMENT statusquery-response ( statusquery-result+ ) >\n"
                    + "<!ATTLIST statusquery-response\n"
                    + "\t\t\tpush-id CDATA #REQUIRED\n"
                    + ">\n"
                    + "<!ELEMENT statusquery-result ( address*, quality-of-service? ) >\n"
                    + "<!ATTLIST statusquery-result\n"
                    + "\t\t\tevent-time %Datetime; #IMPLIED\n"
                    + "\t\t\tmessage-state %State; #REQUIRED\n"
                    + "\t\t\tcode CDATA #REQUIRED\n"
                    + "\t\t\tdesc CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!-- ============================================== -->\n"
                    + "<!-- Declaration of capabilities query operation -->\n"
                    + "<!-- ============================================== -->\n"
                    + "<!--this message goes from the Push Initiator to the push proxy gateway-->\n"
                    + "<!ELEMENT ccq-message ( address ) >\n"
                    + "<!ATTLIST ccq-message\n"
                    + "\tquery-id CDATA #IMPLIED\n"
                    + "\tapp-id CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!--this message goes from the push proxy gateway to the Push Initiator-->\n"
                    + "<!ELEMENT ccq-response ( address ) >\n"
                    + "<!ATTLIST ccq-response\n"
                    + "\tquery-id CDATA #IMPLIED\n"
                    + "\tcode CDATA #REQUIRED\n"
                    + "\tdesc CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!-- ============================================== -->\n"
                    + "<!-- Declaration of bad message response message -->\n"
                    + "<!-- ============================================== -->\n"
                    + "<!--this message goes from the push proxy gateway to the Push Initiator-->\n"
                    + "\n"
                    + "<!ELEMENT badmessage-response EMPTY >\n"
                    + "<!ATTLIST badmessage-response\n"
                    + "\tcode CDATA #REQUIRED\n"
                    + "\tdesc CDATA #IMPLIED\n"
                    + "\tbad-message-fragment CDATA #IMPLIED\n"
                    + ">\n"
                    + "<!-- Copyright Wireless Application Protocol Forum Ltd., 1998-2001. All rights reserved. -->"
                    ).getBytes();
}
