/*
 * Turns a PAP XML reply into a message type, push ID, device PIN and status. A SAX parser
 * configured once in the constructor runs PapHandler over the input, and the getters read what the
 * handler collected. deserialize resets the handler first, so the getters reflect only the latest
 * input and belong after a deserialize call. In validating mode the result must also pass the
 * handler's type check and carry a PAP version starting with 2.
 */
package net.rim.papaya.serializer;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rim.papaya.PapException;
import net.rim.papaya.PapMessageFormatException;

import org.xml.sax.SAXException;

public class PapDeserializer
{
	private static final String PARSER_FEATURE_VALIDATION =
			"http://xml.org/sax/features/validation";

	private static final String PARSER_FEATURE_LOAD_DTD =
			"http://apache.org/xml/features/nonvalidating/load-external-dtd";

		private PapHandler _papHandler;
		private SAXParser _parser;
		private boolean _validate;

		public PapDeserializer (boolean validate) throws PapException {
			_validate = validate;
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			if (_validate) {
				try {
					saxFactory.setValidating(true);
					saxFactory.setFeature(PARSER_FEATURE_VALIDATION, true);
				} catch (Exception e) {
					throw new PapException(e);
				}
			} else {
				try {
					saxFactory.setValidating(false);
					saxFactory.setFeature(PARSER_FEATURE_LOAD_DTD, false);
				} catch (Exception e) {
					throw new PapException(e);
				}
			}
			try {
				_parser = saxFactory.newSAXParser();
			} catch (Exception e) {
				throw new PapException(e);
			}
			_papHandler = new PapHandler();
		}

		public void deserialize(InputStream is) throws PapException {
			_papHandler.reset();
			try {
				// Passing a DefaultHandler makes PapHandler the content, entity and error handler,
				// so its resolveEntity supplies DTDs and its error callbacks abort the parse.
				_parser.parse(is, _papHandler);
			} catch (SAXException e) {
				throw new PapMessageFormatException(e);
			} catch (IOException e) {
				throw new PapException(e);
			}
			if (_validate) {
				if (!_papHandler.isValid()) {
					throw new PapException("Invalid PAP message");
				}

				String papVer = _papHandler.getPapVersion();
				// E.g. 2.0 passes, while 1.2, or null when no PAP DOCTYPE was read, is rejected.
				if ((papVer == null) || !papVer.startsWith("2.")) {
					throw new PapMessageFormatException("Not supported PAP version: "+
							papVer, papVer);
				}
			}
		}

		public int getPapMessageType() {
			return _papHandler.getType();
		}

		public String getPushID() {
			return _papHandler.getPushID();
		}

		public String getDevicePIN() {
			return _papHandler.getDevicePIN();
		}

		public int getStatusCode() {
			return _papHandler.getStatusCode();
		}

		public String getStatusDescription() {
			return _papHandler.getStatusDesc();
		}
}
