package brabera;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet processes incoming requests in two phases:
 * <ol>
 * <li> An HTML form is generated and sent back to the client. The form 
 * is posted to the SecurityLayer and carries the DataURL the SL should 
 * send its response to and the StylesheetURL of the XSLT file to use.
 * </li>
 * <li> When the servlet is called on its DataURL the SL response is read 
 * and acknowledged. 
 * </li>
 * </ol>  
 */
public class Stylesheet extends HttpServlet
{
    private final static String BKU_URL_ = "http://127.0.0.1:3495/http-security-layer-request";

    public void doPost(HttpServletRequest _request,
        HttpServletResponse _response) throws IOException
    {
        // GET and POST share the same phase dispatch.
        doGet(_request, _response);
    }

    public void doGet(HttpServletRequest _request,
        HttpServletResponse _response) throws IOException
    {
        // determine which phase is executed 
        
        
        String useParam = _request.getParameter("use");
        // Only the exact value "dataurl" selects the second phase; a missing or different "use"
        // parameter always restarts with the form.
        if (useParam != null && "dataurl".equals(useParam))
        {
            // this is the DataURL the SL will ask with the Http Layer 2
            processDataURL(_request, _response);
        }
        else
        {
            // this is the initial http request
            processInitial(_request, _response);
        }
    }

    private void processInitial(HttpServletRequest _request,
        HttpServletResponse _response) throws IOException
    {
        // figure out the request url
        String servletURL = _request.getRequestURL().toString();

        // figure out the stylesheet url
        URL requestURL = new URL(_request.getRequestURL().toString());
        String stylesheetURL = requestURL.getProtocol()
            + "://"
            + requestURL.getAuthority()
            + _request.getContextPath()
            + "/stylesheet.xslt";

        // print response to http
        _response.setStatus(HttpServletResponse.SC_OK);
        _response.setContentType("text/html");
        printForm(_response, servletURL, stylesheetURL);
    }

    private void processDataURL(HttpServletRequest _request,
        HttpServletResponse _response) throws IOException
    {
        // read response from SecurityLayer
        String xmlResponse = _request.getParameter("XMLResponse");

        // do whatever you want with the xml response from SecurityLayer

        _response.setStatus(HttpServletResponse.SC_OK);
        _response.setContentType("text/plain");
        // The body is the acknowledgement returned to the SL.
        _response.getOutputStream().print("<ok/>");
    }

    private void printForm(HttpServletResponse _response,
        String servletURL,
        String stylesheetURL) throws IOException
    {
        ServletOutputStream out = _response.getOutputStream();
        out.println("<html>");
        out.println("<head><title>Stylesheet: Start</title></head>");
        out.println("<body>");
        out.println("<form method=\"post\" action=\""
            + BKU_URL_
            + "\">");
        // The XML is entity-escaped and uses single quotes so it fits inside the double-quoted
        // value attribute and is posted as literal text.
        out.println("<input name=\"XMLRequest\" type=\"hidden\" value=\""
            + "&lt;?xml version='1.0' encoding='UTF-8'?>"
			+ "&lt;GetPropertiesRequest xmlns='http://www.buergerkarte.at/namespaces/securitylayer/1.2#'/>"
            + "\"/>");
        // The "?use=dataurl" suffix is what routes the later SL call to processDataURL in doGet.
        out.println("<input name=\"DataURL\" type=\"hidden\" value=\""
            + servletURL
            + "?use=dataurl"
            + "\"/>");
        out.println("<input name=\"StylesheetURL\" type=\"hidden\" value=\""
            + stylesheetURL
            + "\"/>");
        out.println("<input name=\"Request absenden\" type=\"submit\"/>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
    }
}
