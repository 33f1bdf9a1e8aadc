/*
 * Runs a three-step signing exchange with a local security-layer endpoint, and the use request
 * parameter selects the step. The first step shows a form that posts names and a file to that
 * endpoint, together with a hash request for the file and a callback URL for use=sign. The
 * callback arrives here as multipart data. That step builds an XHTML summary holding the names and
 * the returned hash, stores the attachment stream in the session, and answers with a signature
 * request and a redirect to use=done. The final step shows the returned signature, closes the
 * stream and ends the session. Each callback URL carries the session id.
 */
package brabera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignAttachments extends HttpServlet {

	/**
	 * Security-layer namespace used to find HashValue; the lookup only works because parseDocument
	 * builds namespace-aware DOMs.
	 */
	final static String NS_SL_ = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
	/**
	 * The start form posts here from the browser, so the endpoint must listen on the browser's own
	 * machine at this port.
	 */
	final static String BKU_URL_ = "http://127.0.0.1:3495/http-security-layer-request";

	/**
	 * POST takes the same path as GET; the step is chosen from the use parameter either way.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Formular wird abgeschickt, dieses muss signiert werden
		String useParam = request.getParameter("use");
		try {
			// use=sign and use=done are the two callback steps; any other value, or none, starts a
			// new exchange.
			if (useParam != null && "sign".equals(useParam)) {
				
				processSign(request, response);
			}
			else if (useParam != null && "done".equals(useParam)) {
				
				processDone(request, response);
			}
			else { // initial
				
				// Sicherheitshalber SessionObjekt löschen
				request.getSession().invalidate();
				
				// getSession() above creates a session if none existed, so invalidate always has
				// one to end; processInitial then opens a fresh session, and its new id goes into
				// the callback URL.
				processInitial(request, response);
			}
		}
		catch (Exception e) {
			
			// Any other exception, such as a parse failure or a NullPointerException from a
			// missing field, is rewrapped as an IOException carrying only its message, so doGet
			// keeps its declared signature.
			if (!(e instanceof IOException))
				throw new IOException(e.getMessage());
			throw (IOException) e;
		}
	}

	private void processInitial(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Reale URL für servlet
		String servletURL = request.getRequestURL().toString();
		
		// Session kreieren
		HttpSession session = request.getSession(true);
		
		// Status and content type are set before printForm takes the output stream, because
		// headers cannot change once the body is being written.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");

		// Formular anzeigen
		printForm(response, session, servletURL);
	}
	
	/**
	 * Handles the callback that carries the hash response: reads the multipart fields, keeps the
	 * attachment, builds the data to sign and answers with a signature request.
	 */
	private void processSign(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Reale URL für servlet
		String servletURL = request.getRequestURL().toString();

		// Schon vorhandenes SessionObjekt abholen
		HttpSession session = request.getSession();

		// ACHTUNG: Dieses Mal kommen die HTTPRequest-Parameter als multipart/form-data
		Iterator itemsIt = parseRequestAttrs(request);

		// Each stays null if its field is absent; if a name occurs twice, the later field
		// overwrites the earlier one.
		String xMLResponse = null;
		String firstName = null;
		String lastName = null;
		// Taken from the Beilage_ file item and stored in the session below, so processDone can
		// close it once the signature arrives; it stays null when no file field is sent.
		InputStream attachment = null;
		
		// Parameter abarbeiten (JakartaCommonsFileUpload)
		while(itemsIt.hasNext()) {
			
			// Field names must match the inputs written by printForm; any other field name is
			// ignored.
			FileItem currItem = (FileItem) itemsIt.next();
			String currItemName = currItem.getFieldName();
			
			// XMLResponse
			if ("XMLResponse".equals(currItemName))
				xMLResponse = currItem.getString();
			// Vorname_
			else if ("Vorname_".equals(currItemName))
				firstName = currItem.getString();
			// Nachname_
			else if ("Nachname_".equals(currItemName))
				lastName = currItem.getString();
			// Beilage_
			else if ("Beilage_".equals(currItemName))
				attachment = currItem.getInputStream();
		}

		// InputStream der Beilage in der Session sichern
		session.setAttribute("Beilage_", attachment);

		// Parse XMLResponse 
		Document xMLResponseDoc = parseDocument(xMLResponse);
		// If the response has no HashValue element, item(0) is null and the text lookup below
		// throws.
		Element xMLResponseRoot = xMLResponseDoc.getDocumentElement();
		// Takes the first HashValue in the security-layer namespace anywhere below the root; the
		// text is read from its first child node.
		Element hashValueElem = (Element) xMLResponseRoot.getElementsByTagNameNS(NS_SL_, 
				"HashValue").item(0);
		String hashValue = hashValueElem.getFirstChild().getNodeValue();  // base64-kodierter HashValue
		
		// Data to be signed aufbauen (hier: besonderes Formular)
		String data2BSigned = createData2BSigned(firstName, lastName, hashValue);
		
		// Nun wird die Signatur erzeugt
		
		response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
		// The body carries the signature request, and Location points at use=done with the session
		// id, so the next callback reaches processDone in this same session.
		response.setContentType("text/xml");

		// Redirect-URL
		response.setHeader("Location", encodeURL(servletURL + "?use=done", session));
		
		printSignRequest(response, data2BSigned);
	}

	/**
	 * Final callback: reads the signature response and shows it serialized, then releases the
	 * stored attachment stream and the session.
	 */
	private void processDone(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Schon vorhandenes SessionObjekt abholen
		HttpSession session = request.getSession();

		// ACHTUNG: Dieses Mal kommen die HTTPRequest-Parameter als multipart/form-data
		Iterator itemsIt = parseRequestAttrs(request);

		String xMLResponse = null;
		// Read from the session before parsing; null if processSign stored no file or the session
		// is new.
		InputStream attachment = (InputStream) session.getAttribute("Beilage_");
		
		// Parameter abarbeiten (JakartaCommonsFileUpload)
		while(itemsIt.hasNext()) {
			
			FileItem currItem = (FileItem) itemsIt.next();
			String currItemName = currItem.getFieldName();
			
			// XMLResponse
			if ("XMLResponse".equals(currItemName))
				xMLResponse = currItem.getString();
		}
		
		// Parse XMLResponse -> XMLSignature bzw. Fehlermeldung
		Document xMLResponseDoc = parseDocument(xMLResponse);
		Element xMLResponseRoot = xMLResponseDoc.getDocumentElement();
		// Two wildcards match every element and descendants come in document order, so item(0) is
		// the first element inside the response root, whatever its name or namespace.
		Element xMLSignature = (Element) xMLResponseRoot.getElementsByTagNameNS("*", "*").item(0);
		
		// XMLSignature in Session ablegen
		session.setAttribute("XMLSignature", xMLSignature);

		// XMLSignature serialisieren
		String signatureStr = serializeElement(xMLSignature);
		
		// Finale Antwort
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");

		// The page is written before the stream is closed and the session invalidated; if writing
		// throws, neither of those steps runs.
		printFinalResponse(response, signatureStr);
		
		// InputStream der Beilage schließen
		if (attachment != null)
			attachment.close();
		
		// Sicherheitshalber SessionObjekt löschen
		session.invalidate();
	}
	
	/**
	 * Writes the start page; the form posts straight to the local endpoint as multipart, so the
	 * file travels with the names.
	 */
	private void printForm(HttpServletResponse response, HttpSession session, 
			String servletURL) throws IOException {
		
		// OutputStream holen
		ServletOutputStream out = response.getOutputStream();
		
		out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
		out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n".getBytes("UTF-8"));
		out.write("<html xmlns='http://www.w3.org/1999/xhtml'>\n".getBytes("UTF-8"));
		out.write("\t<head>\n".getBytes("UTF-8"));
		out.write("\t\t<title>Signieren von Beilagen: Start</title>\n".getBytes("UTF-8"));
		out.write("\t</head>\n".getBytes("UTF-8"));
		out.write("\t<body>\n".getBytes("UTF-8"));
		
		out.write("\t\t<p>Bitte f&uuml;llen Sie das folgende Formular 0815 aus:</p>\n".getBytes("UTF-8"));
		
		out.write(("\t\t<form style='background-color: silver;' action='" + BKU_URL_ + "' method='post' enctype='multipart/form-data' name='form1' id='form1'>\n").getBytes("UTF-8"));
		out.write("\t\t  <p><code>Vorname: </code><input name='Vorname_' type='text' id='vorname_'/><br/>\n".getBytes("UTF-8"));
		out.write("\t\t  <code>Nachname:</code><input name='Nachname_' type='text' id='nachname_'/></p>\t\n".getBytes("UTF-8"));
		// The name Beilage_ is also used by the hash request's Content Reference formdata:Beilage_
		// and by processSign, so a rename must change all three.
		out.write("\t\t  <p><code>Lageplan:</code><input type='file' name='Beilage_'/></p>\n".getBytes("UTF-8"));
		out.write("\t\t  <p><input type='submit' value='Weiter ...'/></p>\n".getBytes("UTF-8"));
		// Escaped CreateHashRequest asking for a SHA-1 hash of the file field without returning
		// the hashed data; its markup is escaped so it survives as an attribute value.
		out.write("\t\t  <input type='hidden' name='XMLRequest' value='&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?>&lt;sl:CreateHashRequest xmlns:sl=\"http://www.buergerkarte.at/namespaces/securitylayer/1.2#\">  &lt;sl:HashInfo RespondHashData=\"false\">    &lt;sl:HashData>      &lt;sl:MetaInfo>        &lt;sl:MimeType>application/octet-stream&lt;/sl:MimeType>      &lt;/sl:MetaInfo>      &lt;sl:Content Reference=\"formdata:Beilage_\"/>    &lt;/sl:HashData>    &lt;sl:HashAlgorithm>http://www.w3.org/2000/09/xmldsig#sha1&lt;/sl:HashAlgorithm>    &lt;sl:FriendlyName>Beilage zum Formular 0815&lt;/sl:FriendlyName>  &lt;/sl:HashInfo>&lt;/sl:CreateHashRequest>'/>\n".getBytes("UTF-8"));
		// Callback to use=sign, with the session id placed in the URL by encodeURL.
		out.write(("     <input name='DataURL' type='hidden' value='" +
				encodeURL(servletURL + "?use=sign", session) + "'/>").getBytes("UTF-8"));
		out.write("\t    </form>\n".getBytes("UTF-8"));
		out.write("\t\t<p>&nbsp; </p>\n".getBytes("UTF-8"));
		
		out.write("\t</body>\n".getBytes("UTF-8"));
		out.write("</html>\n".getBytes("UTF-8"));
	}
	
	/**
	 * Writes a CreateXMLSignatureRequest that encloses the given XHTML; the XHTML is inserted
	 * unescaped, so it must itself be well-formed XML.
	 */
	private void printSignRequest(HttpServletResponse response, 
			String data2BSigned) throws IOException {
				
		// OutputStream holen
		ServletOutputStream out = response.getOutputStream();
		
		out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
		out.write("<sl:CreateXMLSignatureRequest xmlns:sl='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>\n".getBytes("UTF-8"));
		out.write("  <sl:KeyboxIdentifier>SecureSignatureKeypair</sl:KeyboxIdentifier>\n".getBytes("UTF-8"));
		out.write("  <sl:DataObjectInfo Structure='enveloping'>\n".getBytes("UTF-8"));
		out.write("    <sl:DataObject>\n".getBytes("UTF-8"));
		out.write(("      <sl:XMLContent>" + data2BSigned + "</sl:XMLContent>\n").getBytes("UTF-8"));
		out.write("    </sl:DataObject>\n".getBytes("UTF-8"));
		out.write("    <sl:TransformsInfo>\n".getBytes("UTF-8"));
		out.write("      <sl:FinalDataMetaInfo>\n".getBytes("UTF-8"));
		// Declares the signed content as HTML, which matches what createData2BSigned produces.
		out.write("        <sl:MimeType>text/html</sl:MimeType>\n".getBytes("UTF-8"));
		out.write("      </sl:FinalDataMetaInfo>\n".getBytes("UTF-8"));
		out.write("    </sl:TransformsInfo>\n".getBytes("UTF-8"));
		out.write("  </sl:DataObjectInfo>\n".getBytes("UTF-8"));
		out.write("</sl:CreateXMLSignatureRequest>\n".getBytes("UTF-8"));
	}
	
	/**
	 * Shows the signature as text: each < becomes &lt; so the browser displays the XML instead of
	 * interpreting it.
	 */
	private void printFinalResponse(HttpServletResponse response, 
			String signatureStr) throws IOException, UnsupportedEncodingException {
				
		// OutputStream holen
		ServletOutputStream out = response.getOutputStream();

		out.println("<html>");
		out.println("<head>");
		out.println("<title>Signieren von Beilagen: Abschluss</title>");
		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
		out.println("</head>");
		out.println("<body>");
		out.println("<p>Folgende Signatur ist eingelangt:</p>");
		// println on a ServletOutputStream handles only ISO-8859-1 text, so the signature, which
		// may hold any character, is written as UTF-8 bytes to match the declared charset.
		out.write(
				("<pre style=\"background-color: silver;\">" + signatureStr.replaceAll("<", "&lt;") + "</pre>")
				.getBytes("UTF-8"));
		out.println("</body>");
		out.println("</html>");
	}
	
	/**
	 * Splits a multipart/form-data request into its FileItem list with default DiskFileUpload
	 * settings; a parse failure becomes an IOException with a fixed message.
	 */
	private Iterator parseRequestAttrs(HttpServletRequest request) throws IOException {

		// Auseinandernehmen
		List items = null;
		try {
			DiskFileUpload upload = new DiskFileUpload();
			items = upload.parseRequest(request);
		}
		catch (FileUploadException e) {
			
			String message = "Cannot parse multipart/form-data request.";
			throw new IOException(message);
		}
		
		return items.iterator();		
	}

	/**
	 * Parses the UTF-8 bytes of a string into a DOM; a null string throws at getBytes and
	 * malformed XML throws from parse, and both reach doGet.
	 */
	private Document parseDocument(String docStr) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Required because callers look elements up by namespace URI; without it those lookups
		// find nothing.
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
	 * Inserts ;jsessionid=<id> before the query or fragment, so the container can find the session
	 * from the URL alone. With id AB12, /app/S?use=sign becomes /app/S;jsessionid=AB12?use=sign,
	 * /app/S#x becomes /app/S;jsessionid=AB12#x, and /app/S gets the suffix at the end. A null url
	 * or session returns the url unchanged.
	 */
	private String encodeURL(String url, HttpSession session) {

		if (url != null && session != null) {

			// The query start is searched first and the fragment start only if there is none; with
			// neither, inPos is the length and the id is appended.
			int inPos = url.indexOf('?');
			if (inPos == -1)
				inPos = url.indexOf('#');
			if (inPos == -1)
				inPos = url.length();

			String returnVal = url.substring(0, inPos) + ";jsessionid=" + session.getId();
			// The query or fragment is appended back only when inPos stopped before the end.
			if (inPos < url.length())
				returnVal += url.substring(inPos, url.length());

			return returnVal;
		}
		else return url;
	}

	/**
	 * Serializes one element to a UTF-8 string, with an XML declaration, no indentation and
	 * whitespace kept; a null element fails at getOwnerDocument.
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
	
	// Maskiert XML-Sonderzeichen in Benutzereingaben
	private String escapeXml(String text) {

		// Null stays null; ampersands are replaced first so the &lt; and &gt; added afterwards are
		// not escaped again, e.g. A&<B becomes A&amp;&lt;B.
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Builds the XHTML page to be signed. It goes unescaped into XMLContent, so the user's names
	 * pass through escapeXml, while the hash from the endpoint is inserted as received.
	 */
	private String createData2BSigned(String firstName, String lastName, String hashValue) {
		
		StringBuffer data = new StringBuffer();
		
		data.append("<html xmlns='http://www.w3.org/1999/xhtml'>\n");
		data.append("\t<head>\n");
		data.append("\t\t<title>Formular 0815</title>\n");
		data.append("\t\t<style type='text/css'>.silver{ background-color: silver;}</style>\n");
		data.append("\t</head>\n");
		data.append("\t<body>\n");
		data.append("\t\t<h3>Formular 0815</h3>\n");
		data.append("\t\t<p>Vorname: <code class='silver'>" + escapeXml(firstName) + "</code></p>\n");
		data.append("\t\t<p>Nachname: <code class='silver'>" + escapeXml(lastName) + "</code></p>\n");
		data.append("\t\t<h3>Beilage zu Formular 0815</h3>\n");
		data.append("\t\t<p>Pr\ufffdfsumme (SHA-1, base64-kodiert): <code class='silver'>" + hashValue + "</code></p>\n");
		data.append("\t</body>\n");
		data.append("</html>\n");
		
		return data.toString();
	}	
}
