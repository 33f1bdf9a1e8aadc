/*
 * Performs a sign-on in three steps selected by the use parameter, working through the browser
 * with a local security-layer endpoint. The start page posts a request to read the identity link,
 * with a callback URL for use=sign. That step takes the identity link element from the response
 * and keeps it in the session. It then answers with a redirect to use=done, whose body asks for a
 * signature over a fixed, timestamped sign-on sentence. The last step shows the stored identity
 * link and the returned signature and ends the session; each callback carries the session id in
 * its URL.
 */
package brabera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignOn extends HttpServlet {

	/**
	 * Namespace used to find XMLContent; the lookup works only because parseDocument is
	 * namespace-aware.
	 */
	final static String NS_SL_ = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
	final static String BKU_URL_ = "http://127.0.0.1:3495/http-security-layer-request";

	/**
	 * POST and GET follow the same path.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Formular wird abgeschickt, dieses muss signiert werden
		String useParam = request.getParameter("use");
		try {
			if (useParam != null && "sign".equals(useParam)) {
				
				processSign(request, response);
			}
			else if (useParam != null && "done".equals(useParam)) {
				
				processDone(request, response);
			}
			else { // initial
				
				// Sicherheitshalber SessionObjekt löschen
				request.getSession().invalidate();
				
				// getSession() above creates a session if none exists, so invalidate always has
				// one to end; processInitial then makes a fresh one whose id is embedded in the
				// callback.
				processInitial(request, response);
			}
		}
		catch (Exception e) {
			
			// Non-IO exceptions, such as a NullPointerException when an expected element is
			// missing, are rewrapped with only their message.
			if (!(e instanceof IOException))
				throw new IOException(e.getMessage());
			throw (IOException) e;
		}
	}

	/**
	 * Starts a new exchange; the callback address is a fixed string rather than the request URL
	 * that processSign uses, so it must match where the servlet is deployed.
	 */
	private void processInitial(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// URL für servlet
		String servletURL = "http://127.0.0.1:8080/BrabeRa/SignOn";
		
		// Session kreieren
		HttpSession session = request.getSession(true);
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");

		// Formular anzeigen
		printForm(response, session, servletURL);
	}
	
	/**
	 * XMLResponse is read with getParameter, because the start form posts url-encoded, not
	 * multipart.
	 */
	private void processSign(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Reale URL für servlet
		String servletURL = request.getRequestURL().toString();

		// Schon vorhandenes SessionObjekt abholen
		HttpSession session = request.getSession();

		// XMLResponse -> IdentityLink abspeichern
		String xMLResponse = request.getParameter("XMLResponse");

		// Parse XMLResponse 
		Document xMLResponseDoc = parseDocument(xMLResponse);
		Element xMLResponseRoot = xMLResponseDoc.getDocumentElement();
		// If XMLContent is missing, item(0) is null and the next line throws.
		Element xMLContent = (Element) xMLResponseRoot.getElementsByTagNameNS(NS_SL_, "XMLContent").item(0);
		// Two wildcards match any element, so item(0) is the first element below XMLContent in
		// document order; this live DOM element, not a string, is stored and processDone
		// serializes it later.
		Element identityLinkRoot = (Element) xMLContent.getElementsByTagNameNS("*", "*").item(0);

		// IdentityLink-Root-Elem in Session ablegen
		session.setAttribute("IdentityLink", identityLinkRoot);
		
		// Nun wird die Signatur erzeugt
		
		response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
		// Status and headers are set before printSignRequest writes the body, because they cannot
		// change once output starts.
		response.setContentType("text/xml");

		// Redirect-URL
		response.setHeader("Location", encodeURL(servletURL + "?use=done", session));
		
		printSignRequest(response);
	}

	/**
	 * Final callback: serializes the stored identity link and the returned signature, shows both
	 * and ends the session; if the session lacks IdentityLink, serializeElement fails on a null
	 * element.
	 */
	private void processDone(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Schon vorhandenes SessionObjekt abholen
		HttpSession session = request.getSession();

		// Antwort -> XMLSignature bzw. Fehlermeldungen
		String xMLResponse = request.getParameter("XMLResponse");

		// Parse XMLResponse -> XMLSignature bzw. Fehlermeldung
		Document xMLResponseDoc = parseDocument(xMLResponse);
		Element xMLResponseRoot = xMLResponseDoc.getDocumentElement();
		// item(0) is the first element inside the response root, of any name or namespace.
		Element xMLSignature = (Element) xMLResponseRoot.getElementsByTagNameNS("*", "*").item(0);
		
		// XMLSignature in Session ablegen
		session.setAttribute("XMLSignature", xMLSignature);

		// IdentityLink serialisieren
		String identityLinkStr = serializeElement((Element)session.getAttribute("IdentityLink"));
		
		// XMLSignature serialisieren
		String signatureStr = serializeElement(xMLSignature);
		
		// Finale Antwort
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");

		printFinalResponse(response, identityLinkStr, signatureStr);
		
		// Sicherheitshalber SessionObjekt löschen
		session.invalidate();
	}
	
	/**
	 * Writes a plain form that posts to the local endpoint with the default url-encoding, so the
	 * callback reads its fields with getParameter.
	 */
	private void printForm(HttpServletResponse response, HttpSession session, 
			String servletURL) throws IOException {
		
		// OutputStream holen
		ServletOutputStream out = response.getOutputStream();
		
		out.println("<html>");
		out.println("<head><title>Sign On: Start</title></head>");
		out.println("<body>");
		out.println("<form method=\"post\" action=\"" + BKU_URL_ + "\">");
		
		// Escaped InfoboxReadRequest for the IdentityLink infobox; &lt; keeps the markup as text
		// inside the double-quoted attribute, and inner attributes use single quotes for the same
		// reason.
		out.println("<input name=\"XMLRequest\" type=\"hidden\" value=\"" + 
				"&lt;?xml version='1.0' encoding='UTF-8'?>" + 
				"&lt;InfoboxReadRequest xmlns='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>" + 
				  "&lt;InfoboxIdentifier>IdentityLink&lt;/InfoboxIdentifier>" + 
				  "&lt;BinaryFileParameters ContentIsXMLEntity='true'/>" + 
				"&lt;/InfoboxReadRequest>" + 
				"\"" + 
				"/>");
		
		// Callback to use=sign, with the session id placed in the path by encodeURL.
		out.println("<input name=\"DataURL\" type=\"hidden\" " +
				"value=\"" + encodeURL(servletURL + "?use=sign", session) + "\"" + 
				"/>");
		
		out.println("<input name=\"Request absenden\" type=\"submit\"/>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
	}
	
	/**
	 * Builds the signature request around a fixed sentence stamped with the server's current date,
	 * time and zone name, formatted with the default locale and time zone.
	 */
	private void printSignRequest(HttpServletResponse response) throws IOException {
		
		// Current date
		String currentDate = new SimpleDateFormat("dd. MM. yyyy 'um' HH:mm:ss z").format(new Date());
		
		// OutputStream holen
		ServletOutputStream out = response.getOutputStream();

		out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
		out.write("<sl:CreateXMLSignatureRequest xmlns:sl='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>\n".getBytes("UTF-8"));
		out.write("  <sl:KeyboxIdentifier>SecureSignatureKeypair</sl:KeyboxIdentifier>\n".getBytes("UTF-8"));
		out.write("  <sl:DataObjectInfo Structure='enveloping'>\n".getBytes("UTF-8"));
		out.write("    <sl:DataObject>\n".getBytes("UTF-8"));
		out.write(("      <sl:XMLContent>Ich melde mich hiermit (" + currentDate + ") zum Service XY an.</sl:XMLContent>\n").
				getBytes("UTF-8"));
		out.write("    </sl:DataObject>\n".getBytes("UTF-8"));
		out.write("    <sl:TransformsInfo>\n".getBytes("UTF-8"));
		out.write("      <sl:FinalDataMetaInfo>\n".getBytes("UTF-8"));
		// Signed data is declared as plain text, which matches the sentence in XMLContent.
		out.write("        <sl:MimeType>text/plain</sl:MimeType>\n".getBytes("UTF-8"));
		out.write("      </sl:FinalDataMetaInfo>\n".getBytes("UTF-8"));
		out.write("    </sl:TransformsInfo>\n".getBytes("UTF-8"));
		out.write("  </sl:DataObjectInfo>\n".getBytes("UTF-8"));
		out.write("</sl:CreateXMLSignatureRequest>\n".getBytes("UTF-8"));
	}
	
	/**
	 * Both strings are written as UTF-8 bytes rather than with println, which handles only
	 * ISO-8859-1, and each < is escaped so the XML shows as text.
	 */
	private void printFinalResponse(HttpServletResponse response, 
			String identityLinkStr, String signatureStr) throws IOException, UnsupportedEncodingException {
				
		// OutputStream holen
		ServletOutputStream out = response.getOutputStream();

		out.println("<html>");
		out.println("<head>");
		out.println("<title>Sign On: Abschluss</title>");
		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
		out.println("</head>");
		out.println("<body>");
		out.println("<p>Folgende Personenbindung wurde gelesen:</p>");
		out.write(
				("<pre style=\"background-color: silver;\">" + identityLinkStr.replaceAll("<", "&lt;") + "</pre>")
				.getBytes("UTF-8"));
		out.println("<p>Folgende Signatur ist eingelangt:</p>");
		out.write(
				("<pre style=\"background-color: silver;\">" + signatureStr.replaceAll("<", "&lt;") + "</pre>")
				.getBytes("UTF-8"));
		out.println("</body>");
		out.println("</html>");
	}
	
	/**
	 * Parses the string's UTF-8 bytes into a namespace-aware DOM with external entities and DTD
	 * loading turned off; null input fails at getBytes.
	 */
	private Document parseDocument(String docStr) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Keine externen Entities/DTDs laden
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream docBAIS = new ByteArrayInputStream(docStr.getBytes("UTF-8"));
		Document doc = db.parse(docBAIS);
	
		return doc;
	}

	/**
	 * Puts ;jsessionid=<id> before the first '?', else before '#', else at the end: with id X7,
	 * /app/SignOn?use=done becomes /app/SignOn;jsessionid=X7?use=done. A null url or session
	 * returns the url unchanged.
	 */
	private String encodeURL(String url, HttpSession session) {

		if (url != null && session != null) {

			int inPos = url.indexOf('?');
			if (inPos == -1)
				inPos = url.indexOf('#');
			if (inPos == -1)
				inPos = url.length();

			String returnVal = url.substring(0, inPos) + ";jsessionid=" + session.getId();
			if (inPos < url.length())
				returnVal += url.substring(inPos, url.length());

			return returnVal;
		}
		else return url;
	}

	/**
	 * Serializes the element into a UTF-8 string with an XML declaration, no indentation and
	 * whitespace kept; format settings start from the owner document.
	 */
	private String serializeElement(Element elem) throws IOException {

		OutputFormat format = new OutputFormat(elem.getOwnerDocument());
		format.setLineSeparator("\n");	
		format.setIndenting(false);
		format.setPreserveSpace(true);
		format.setOmitXMLDeclaration(false);
		format.setEncoding("UTF-8");
				
		ByteArrayOutputStream returnBAOS = new ByteArrayOutputStream();		
		XMLSerializer serializer = new XMLSerializer(returnBAOS, format);
		serializer.serialize(elem);
		
		return returnBAOS.toString("UTF-8");
	}
}
