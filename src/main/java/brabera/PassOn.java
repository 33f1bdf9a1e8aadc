/*
 * Builds a form that posts a NullOperationRequest to the local security-layer endpoint. Besides
 * the DataURL, the form carries two extra hidden fields, WeitergabeParameter_ and
 * WeitergabeHeader__. When a request comes back on the DataURL, marked by "use=dataurl", the page
 * reports the value of the parameter WeitergabeParameter_ and of the header X-Test-Weitergabe. The
 * second step shows whichever of the two arrived and prints the text "null" for each one that did
 * not. doPost hands over to doGet, so GET and POST route the same way.
 */
package brabera;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PassOn extends HttpServlet {

  public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException {
    this.doGet(request, response);
  }
    
  public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {

    String useParam;

    // Parameter use auslesen
    useParam = request.getParameter("use");

    // Only the exact value "dataurl" selects the report page. A missing or different value shows
    // the start form again.
    if ((useParam != null) && ("dataurl".equals(useParam))) {
      processDataURL(request, response);
    }
    else {
      processInitial(request, response);
    }
  }
  
  private void processInitial (HttpServletRequest request, HttpServletResponse response) throws IOException {
    String servletURL;
    String bkuURL;
    
    servletURL = request.getRequestURL().toString();
    // The endpoint is fixed to the loopback host on port 3495, so the form only reaches a service
    // listening on the visitor's own machine.
    bkuURL = "http://127.0.0.1:3495/http-security-layer-request";

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    printForm(response, servletURL, bkuURL);
  }
  
  private void processDataURL(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String passOnParamValue;
    String passOnHeaderValue;

    // Parameter und Header auslesen
    passOnParamValue = request.getParameter("WeitergabeParameter_");
    // This header name is the part before the colon in the WeitergabeHeader__ field value, so
    // renaming one requires renaming the other.
    passOnHeaderValue = request.getHeader("X-Test-Weitergabe");

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    
    printResponse(response, passOnParamValue, passOnHeaderValue);
  }
  
  private void printForm (HttpServletResponse response, String servletURL, String bkuURL) throws IOException {
    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head><title>Weitergabe: Start</title></head>");
    out.println("<body>");
    out.println("<form method=\"post\" action=\"" + bkuURL + "\">");
    out.println("<input name=\"XMLRequest\" type=\"hidden\" value=\"&lt;?xml version='1.0' encoding='UTF-8'?>" +
                                                                 "&lt;NullOperationRequest xmlns='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'/>\"/>");
    out.println("<input name=\"DataURL\" type=\"hidden\" value=\"" + servletURL + "?use=dataurl" + "\"/>");
    // processDataURL reads a parameter with exactly this name, so both places must change
    // together.
    out.println("<input name=\"WeitergabeParameter_\" type=\"hidden\" value=\"Inhalt des Weitergabe-Parameters\"/>");
    // The value takes the form of a header line, "X-Test-Weitergabe: Inhalt des
    // Weitergabe-Headers", with the name, a colon and a space, then the content.
    out.println("<input name=\"WeitergabeHeader__\" type=\"hidden\" value=\"" + "X-Test-Weitergabe" + ": " + "Inhalt des Weitergabe-Headers" + "\"/>");
    out.println("<input name=\"Request absenden\" type=\"submit\"/>");
    out.println("</form>");
    out.println("</body>");
    out.println("</html>");
  }
  
  private void printResponse (HttpServletResponse response, String passOnParamValue, String passOnHeaderValue) throws IOException {
    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head>");
    out.println("<title>Weitergabe: Auswertung</title>");
    out.println("</head>");
    out.println("<body>");
    // The incoming value is escaped before output, so a value such as "<b>x</b>" appears as
    // literal text instead of turning the rest of the line bold.
    out.println("<p>" + "Der Wert des Weitergabe-Parameters <code style=\"background-color: silver;\">" + "WeitergabeParameter_" + "</code> lautet: " + "<code style=\"background-color: silver;\">" + escapeHtml(passOnParamValue) + "</code>" + "</p>");
    out.println("<p>" + "Der Wert des Weitergabe-Headers <code style=\"background-color: silver;\">" + "X-Test-Weitergabe" + "</code> lautet: " + "<code style=\"background-color: silver;\">" + escapeHtml(passOnHeaderValue) + "</code>" + "</p>");
    out.println("</body>");
    out.println("</html>");
  }

  // Maskiert HTML-Sonderzeichen fuer die Ausgabe (null wird als "null" ausgegeben)
  private static String escapeHtml (String value) {
    // "&" is replaced first so the entities added afterwards are not escaped again: "a<b" becomes
    // "a&lt;b", not "a&amp;lt;b". A null value prints as the text "null".
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
	  
}
