package brabera;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Separates the BKU answer from the page the browser shows. The BKU posts its answer to the
 * DataURL, which stores it in the session. The browser is sent to the RedirectURL and polls until
 * the stored answer appears.
 */
public class Redirect extends HttpServlet {

  // Konstanten
  private static final String BKU_URL_  = "http://127.0.0.1:3495/http-security-layer-request";
	  
  public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException {
    this.doGet(request, response);
  }
    
  public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {

    HttpSession session;
    String useParam;

    // Does not create a session. A request without one, including one after invalidation, restarts
    // at the form.
    session = request.getSession(false);

    if (session == null) {
      // Starte neue Session
      processInitial(request, response);
    }
    else {
      // Parameter use auslesen
      useParam = request.getParameter("use");

      if ((useParam != null) && ("redirecturl".equals(useParam))) {
        // Abh\ufffdngig von der Session auf die BKU-Anwort warten oder sie ausgeben
        processRedirect(request, response, session);
      }
      else if ((useParam != null) && ("dataurl".equals(useParam))) {
        // Antwort der BKU speichern
        processDataURL(request, response, session);
      }
      else {
        // Fehler ausgeben und Session schlie\ufffden
        processError(request, response, "Parameter \"use\" ist nicht vorhanden oder hat falschen Wert.");
        // Invalidated after the error page, so the next request starts over.
        session.invalidate();
      }
    }
      
  }
  
  private void processInitial (HttpServletRequest request, HttpServletResponse response) throws IOException {
    String servletURL;
    HttpSession session;
    
    session = request.getSession(true);
    // The session id is put into the URL so requests that carry no session cookie still reach this
    // session.
    servletURL = encodeURL(request.getRequestURL().toString(), session);

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    printForm(response, servletURL, BKU_URL_);
  }
  
  // Speichere die XML-Response der BKU unter dem Attribut "XMLResponse" der Session
  private void processDataURL(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
    String xMLResponse;

    xMLResponse = request.getParameter("XMLResponse");
    // A missing XMLResponse stores a message instead, so the waiting page still ends rather than
    // polling forever.
    session.setAttribute("XMLResponse", xMLResponse != null? xMLResponse : "Parameter XMLResponse in BKU-Request nicht gefunden.");

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/plain");
    // The reply to this post is only an acknowledgement; the stored value is shown by
    // processRedirect.
    response.getOutputStream().print("<ok/>");
  }
  
  private void processRedirect(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
    String servletURL;
    String xMLResponse;
    
    // Versuche, aus der Session eine XMLResponse-Attribut zu holen
    xMLResponse = (String) session.getAttribute("XMLResponse");

    // Null means the DataURL post has not arrived yet.
    if (xMLResponse == null) {
      // Re-encoded so the refresh keeps the session id.
      servletURL = encodeURL(request.getRequestURL().toString(), session);
      // Noch keine XML-Response vorhanden: Warte-Seite, Seite nach 10 Sekunden neu laden
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/html");
      printRedirectWait(response, servletURL);
    }
    else {
      // XML-Response wurde von der BKU gesendet: Ausgabe und Session schlie\ufffden
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("text/html");
      printRedirectFinal(response, xMLResponse);
      // Invalidated after the answer is written, so it is shown once. A later reload has no
      // session and restarts at the form.
      session.invalidate();
    }
  }

  private void processError(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/plain");
    response.getOutputStream().println("Fehler: " + msg);
  }

  // Hilfsmethoden
  
  // Session-ID in die URL einfügen (cookieless mode)
  private String encodeURL (String URL, HttpSession session) {
    // Null input comes back unchanged.
    if ((URL == null) || (session == null)) {
      // Unmögliche Werte für URL oder Session:
      // Original-URL zurückgeben
      return URL;
    }

    int inPos = URL.indexOf('?');        // Position des Fragezeichens
    if (inPos == -1) {
      inPos = URL.indexOf('#');  // Position des Hash-Tags
    }
    if (inPos == -1) {
      inPos = URL.length();      // Position des Endes der URL
    }

    String returnVal = URL.substring(0, inPos) + ";jsessionid=" + session.getId();

    // Restlichen String anhängen, wenn vorhanden
    if (inPos < URL.length()) {
      returnVal += URL.substring(inPos, URL.length());
    }

    return returnVal;
  }

  // Gibt das Formular aus, mit dem ein Request gestellt wird
  private void printForm (HttpServletResponse response, String servletURL, String bkuURL) throws IOException {

    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head><title>Redirect: Start</title></head>");
    out.println("<body>");
    out.println("<form method=\"post\" action=\"" + bkuURL + "\">");
    out.println("<input name=\"XMLRequest\" type=\"hidden\" value=\"&lt;?xml version='1.0' encoding='UTF-8'?>" +
                "&lt;NullOperationRequest xmlns='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'/>\"/>");
    // servletURL already ends in ";jsessionid=...", so the appended "?use=..." follows the id and
    // keeps it in the path part.
    out.println("<input name=\"DataURL\" type=\"hidden\" value=\"" + servletURL + "?use=dataurl" + "\"/>");
    out.println("<input name=\"RedirectURL\" type=\"hidden\" value=\"" + servletURL + "?use=redirecturl" + "\"/>");
    out.println("<input name=\"Request absenden\" type=\"submit\"/>");
    out.println("</form>");
    out.println("</body>");
    out.println("</html>");
  }

  // Gibt die Seite mit der Antwort der BKU aus
  private void printRedirectFinal (HttpServletResponse response, String xMLResponse) throws IOException {

    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head>");
    out.println("<title>Redirect: Synchronisation erfolgreich</title>");
    out.println("</head>");
    out.println("<body>");
    out.println("<p>" + "Die Antwort von der BKU ist eingetroffen:" + "</p>");
    xMLResponse = xMLResponse.replaceAll("<", "&lt;");
    out.println("<p>" + "<pre>" + xMLResponse + "</pre>" + "</p>");
    out.println("</body>");
    out.println("</html>");
  }
	  
  // Warte-Seite, die sich regelmäßig neu lädt
  private void printRedirectWait (HttpServletResponse response, String servletURL) throws IOException {
  
    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head>");
    out.println("<title>Redirect: Warteschleife</title>");
    // Reloads after 10 seconds with the session id still in the URL.
    out.println("<meta http-equiv=\"refresh\" content=\"10; URL=" + servletURL + "?use=redirecturl" + "\"/>");
    out.println("</head>");
    out.println("<body>");
    out.println("<p>" + "Bitte warten. Sobald die Antwort von der BKU eingetroffen ist, wird sie hier angezeigt." + "</p>");
    out.println("</body>");
    out.println("</html>");
  }
	  
}
