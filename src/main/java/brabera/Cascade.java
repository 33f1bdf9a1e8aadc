package brabera;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Drives a three-step cascade with the local BKU. First the browser form sends an
 * InfoboxAvailableRequest. A create request follows only if "TutorialBinary" is missing. Then
 * comes an update request, and finally an HTML page. Each step is this servlet with a different
 * "use" value.
 */
public class Cascade extends HttpServlet {

  // Konstanten
  final static String NS_SL_  = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
  /**
   * Every form posts to this address. DataURL, PassOn and Redirect repeat the same literal, so
   * change them together.
   */
  final static String BKU_URL_    = "http://127.0.0.1:3495/http-security-layer-request";
	  
  public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException {
    this.doGet(request, response);
  }
    
  public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {

    String useParam;

    // Parameter use auslesen
    useParam = request.getParameter("use");

    try // Fehler abfangen
    {
      // Any other or missing "use" value, including a plain first visit, falls through to the
      // start form.
      if ((useParam != null) && ("available".equals(useParam))) {
        processAvailable(request, response);
      }
      else if ((useParam != null) && ("update".equals(useParam))) {
        processUpdate(request, response);
      }
      else if ((useParam != null) && ("done".equals(useParam))) {
        processDone(request, response);
      }
      else {
        processInitial(request, response);
      }
    }
    catch (Exception e) {
      // Exceptions other than IOException are rewrapped so doGet keeps its throws clause. Only the
      // message is carried over, not the cause. An IOException is thrown on as it is.
      if (!(e instanceof IOException)) // andere Ausnahmen als IOException umverpacken
      throw new IOException(e.getMessage());
      throw (IOException) e;
    } 
  }
  
  private void processInitial (HttpServletRequest request, HttpServletResponse response) throws IOException {
    String servletURL;
    
    servletURL = request.getRequestURL().toString();

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    printForm(response, servletURL);
  }
  
  private void processAvailable(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String servletURL;
    String xMLResponse;
    Document xMLResponseDoc;
    boolean available;
    
    servletURL = request.getRequestURL().toString();

    // XMLResponse auslesen, parsen und an die Hilfsfunktion weitergeben
    xMLResponse = request.getParameter("XMLResponse");
    // Precondition: the BKU must post XMLResponse. Without it the parse fails, and the failure
    // leaves doGet as an IOException.
    xMLResponseDoc = parseDocument(xMLResponse);
    available = isInfoboxAvailable(xMLResponseDoc);

    // When the infobox already exists, the create step is skipped and the update request goes out
    // in this same response.
    if (available) {
      // Infobox gefunden - weiter mit Update ohne Redirect
      processUpdate(request, response);
    } else {
      // Infobox nicht gefunden - anlegen
      response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
      // Status, content type and Location are set before anything is written, because headers can
      // no longer change once the body is committed.
      response.setContentType("text/xml");
      // The body carries the create request. Location names the step that handles its result,
      // which is the update.
      response.setHeader("Location", servletURL + "?use=update");
      printCreateRequest(response);
    }
  }
  
  private void processUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String servletURL;

    servletURL = request.getRequestURL().toString();
      
    // Infobox updaten - Redirect auf "done"
    response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
    // Same pattern as the create step: the update request goes in the body and Location points to
    // "done".
    response.setContentType("text/xml");
    response.setHeader("Location", servletURL + "?use=done");
    printUpdateRequest(response);
  }
  
  private void processDone (HttpServletRequest request, HttpServletResponse response) throws Exception {

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    
    // Ausgabe der Antwort-Seite
    ServletOutputStream out = response.getOutputStream();
    out.println("<html>");
    out.println("<head><title>Kaskadierung: Abschluss</title></head>");
    out.println("<body>");
    out.println("<p>" + "Infobox <code style='background-color: silver;'>TutorialBinary</code> ist angelegt und auf dem letzten Stand." + "</p>");
    out.println("</body>");
    out.println("</html>");
  }
  
// BEGIN Infobox-spezifische Methoden

  // Liefert, ob die Infobox "TutorialBinary" zur Verwendung zur Verf\ufffdgung steht
  private boolean isInfoboxAvailable (Document xMLResponseDoc) {
     
    // Alle gefundenen (zur Verwendung freigegebenen) Infobxen durchsuchen
    NodeList infoboxes = xMLResponseDoc.getDocumentElement().getElementsByTagNameNS(NS_SL_, "InfoboxIdentifier");
    // Each InfoboxIdentifier must have a text child. An empty element makes getFirstChild() null
    // and the loop throws. Surrounding whitespace is trimmed before the match.
    boolean available = false;
    // Only identifiers in the Security Layer namespace are listed. This relies on the
    // namespace-aware parser from parseDocument; otherwise the list is empty and the result is
    // always false.
    for(int i=0; i<infoboxes.getLength(); i++) {
      // Wenn der Infobox-Name "TutorialBinary" lautet
      String infoboxId = infoboxes.item(i).getFirstChild().getNodeValue().trim();
      if ("TutorialBinary".equals(infoboxId)) {
        available = true;
        break;
      }
    }
    
    return available;
  }
  
  // Gibt das Formular aus, mit dem ein InfoboxAvailableRequest gestellt wird
  private void printForm (HttpServletResponse response, String servletURL) throws IOException {

    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head><title>Kaskadierung: Start</title></head>");
    out.println("<body>");
    out.println("<form method=\"post\" action=\"" + BKU_URL_ + "\">");
    // The request XML sits inside a double-quoted attribute, so it uses single quotes and escapes
    // each "<" as "&lt;". The browser decodes it before posting.
    out.println("<input name=\"XMLRequest\" type=\"hidden\" value=\"&lt;?xml version='1.0' encoding='UTF-8'?>" +
                "&lt;InfoboxAvailableRequest xmlns='" + NS_SL_ + "'/>\"/>");
    // The BKU's answer to this request comes back with use=available.
    out.println("<input name=\"DataURL\" type=\"hidden\" value=\"" + servletURL + "?use=available" + "\"/>");
    out.println("<input name=\"Request absenden\" type=\"submit\"/>");
    out.println("</form>");
    out.println("</body>");
    out.println("</html>");
  }
	  
  // Gibt den InfoboxCreateRequest aus
  private void printCreateRequest (HttpServletResponse response) throws IOException {

    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Written as explicit UTF-8 bytes to match the XML declaration. Print on a ServletOutputStream
    // accepts only ISO-8859-1 characters, and the Creator and Purpose texts contain others.
    out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
    out.write("<sl:InfoboxCreateRequest xmlns:sl='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>\n".getBytes("UTF-8"));
    // Must match the literal checked in isInfoboxAvailable and the identifier in the update
    // request.
    out.write("  <sl:InfoboxIdentifier>TutorialBinary</sl:InfoboxIdentifier>\n".getBytes("UTF-8"));
    out.write("  <sl:InfoboxType>BinaryFile</sl:InfoboxType>\n".getBytes("UTF-8"));
    out.write("  <sl:Creator>Tutorium zur \ufffdsterreichischen B\ufffdrgerkarte</sl:Creator>\n".getBytes("UTF-8"));
    out.write("  <sl:Purpose>Demonstriert das Anlegen, Lesen, Ver\ufffdndern und L\ufffdschen einer Bin\ufffdrdatei.</sl:Purpose>\n".getBytes("UTF-8"));
    out.write("</sl:InfoboxCreateRequest>\n".getBytes("UTF-8"));
  }
  
  // Gibt den InfoboxUpdateRequest aus
  private void printUpdateRequest (HttpServletResponse response) throws IOException {
    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // println is enough here because every character of this request is ASCII.
    out.println("<?xml version='1.0' encoding='UTF-8'?>");
    out.println("<sl:InfoboxUpdateRequest xmlns:sl='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>");
    out.println("  <sl:InfoboxIdentifier>TutorialBinary</sl:InfoboxIdentifier>");
    out.println("  <sl:BinaryFileParameters>");
    out.println("    <sl:XMLContent>");
    out.println("      <my:Customer xmlns:my='urn:my.namespace'>");
    out.println("        <my:Name>Tassilo Tester</my:Name>");
    out.println("        <my:LastVisit>2005-01-01</my:LastVisit>");
    out.println("      </my:Customer>");
    out.println("    </sl:XMLContent>");
    out.println("  </sl:BinaryFileParameters>");
    out.println("</sl:InfoboxUpdateRequest>");
  }

// END Infobox-spezifische Methoden

  // Hilfsmethoden
  
  // Hilfsfunktion zum Parsen von XML-Dokumenten
  private Document parseDocument (String docStr) throws Exception {
    // DocumentBuilderFactory und DocumentBuilder holen
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Required for getElementsByTagNameNS in isInfoboxAvailable to match anything.
    dbf.setNamespaceAware(true);  // W3C DOM Namespace Recommendation unterst\ufffdtzen
    // Keine DOCTYPE-Deklarationen (und damit keine externen Entities) zulassen
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder db = dbf.newDocumentBuilder();
    
    // Dokument aus einem String parsen
    ByteArrayInputStream docBAIS = new ByteArrayInputStream(docStr.getBytes());
    // Input containing a DOCTYPE declaration is rejected here with a parse error.
    Document doc = db.parse(docBAIS);  
    
    return doc;
  }
  
}
