/*
 * Runs a two-step round trip with no state kept between the steps. Without "use=dataurl", doGet
 * returns an HTML form that posts a NullOperationRequest to the local security-layer endpoint and
 * names this servlet's own URL plus "?use=dataurl" as DataURL. The answer is expected back on that
 * URL with an XMLResponse parameter, and the page shows it as text. doPost hands over to doGet, so
 * both methods route the same way.
 */
package brabera;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataURL extends HttpServlet {

  public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException {
    this.doGet(request, response);
  }
    
  public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {

    String useParam;

    // Parameter use auslesen
    useParam = request.getParameter("use");

    // Any other value, including a missing parameter, falls through to the start form, so a plain
    // first visit gets the form.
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
    
    // getRequestURL leaves out the query string. Appending "?use=dataurl" later therefore gives
    // one clean query, even when the current request carried parameters of its own.
    servletURL = request.getRequestURL().toString();
    bkuURL = "http://127.0.0.1:3495/http-security-layer-request";

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    printForm(response, servletURL, bkuURL);
  }
  
  private void processDataURL(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String xMLResponse;

    // XMLResponse auslesen
    xMLResponse = request.getParameter("XMLResponse");

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    
    printResponse(response, xMLResponse);
  }
  
  private void printForm (HttpServletResponse response, String servletURL, String bkuURL) throws IOException {
    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head><title>DataURL: Start</title></head>");
    out.println("<body>");
    out.println("<form method=\"post\" action=\"" + bkuURL + "\">");
    // The browser turns each "&lt;" back into "<" before posting, so the endpoint receives raw XML
    // in the XMLRequest field.
    out.println("<input name=\"XMLRequest\" type=\"hidden\" value=\"&lt;?xml version='1.0' encoding='UTF-8'?>" +
                                                                 "&lt;NullOperationRequest xmlns='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'/>\"/>");
    // The "use=dataurl" suffix makes doGet choose processDataURL when the answer is posted back to
    // this address.
    out.println("<input name=\"DataURL\" type=\"hidden\" value=\"" + servletURL + "?use=dataurl" + "\"/>");
    out.println("<input name=\"Request absenden\" type=\"submit\"/>");
    out.println("</form>");
    out.println("</body>");
    out.println("</html>");
  }
  
  private void printResponse (HttpServletResponse response, String xMLResponse) throws IOException {
    // ServletOutputStream holen
    ServletOutputStream out = response.getOutputStream();

    // Antwort-Seite ausgeben
    out.println("<html>");
    out.println("<head>");
    out.println("<title>DataURL: Auswertung</title>");
    out.println("</head>");
    out.println("<body>");
    out.println("<p>" + "Die Antwort von der BKU ist eingetroffen:" + "</p>");
    // Turning each "<" into "&lt;" makes the browser show the XML tags as text inside the pre
    // block.
    xMLResponse = xMLResponse.replaceAll("<", "&lt;");
    out.println("<p>" + "<pre style=\"background-color: silver;\">" + xMLResponse + "</pre>" + "</p>");
    out.println("</body>");
    out.println("</html>");
  }
	  
}
