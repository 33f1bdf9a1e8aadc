package brabera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.TextPage;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSubmitInput;
import org.htmlunit.util.NameValuePair;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import bku.BKU;

/**
 * Each job end to end: the webapp as web.xml deploys it, in Tomcat 7 at /BrabeRa on port 8080, the
 * BKU stand-in on port 3495, and HtmlUnit as the browser that submits each start page's own form.
 */
public class JobsTest {

  static final String BASE = "http://127.0.0.1:8080/BrabeRa/";
  final WebClient browser = new WebClient();

  @BeforeClass
  public static void start() throws Exception {
    BKU.main(new String[0]);
    // Both keep running until the test JVM ends.
    Tomcat tomcat = new Tomcat();
    tomcat.setPort(8080);
    tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
    tomcat.addWebapp("/BrabeRa", new File("src/main/webapp").getAbsolutePath());
    tomcat.start();
  }

  @After
  public void closeBrowser() {
    browser.close();
  }

  /** Clicks the submit button of the page's form, as a user would. */
  static <P extends Page> P submit(HtmlPage start) throws Exception {
    HtmlForm form = start.getForms().get(0);
    return ((HtmlSubmitInput) form.getElementsByAttribute("input", "type", "submit").get(0)).click();
  }

  <P extends Page> P submit(String job) throws Exception {
    return submit((HtmlPage) browser.getPage(BASE + job));
  }

  @Test
  public void dataURLShowsTheAnswer() throws Exception {
    HtmlPage page = submit("DataURL");
    assertEquals("DataURL: Auswertung", page.getTitleText());
    assertTrue(page.asNormalizedText().contains("<sl:NullOperationResponse"));
  }

  @Test
  public void passOnDeliversParameterAndHeader() throws Exception {
    String text = ((HtmlPage) submit("PassOn")).asNormalizedText();
    assertTrue(text, text.contains("lautet: Inhalt des Weitergabe-Parameters"));
    assertTrue(text, text.contains("lautet: Inhalt des Weitergabe-Headers"));
  }

  @Test
  public void redirectWaitsForTheAnswer() throws Exception {
    // The browser does not follow the meta refresh: the test reloads itself.
    browser.setRefreshHandler((page, url, seconds) -> { });
    HtmlPage start = browser.getPage(BASE + "Redirect");
    HtmlPage waiting = browser.getPage(BASE + "Redirect?use=redirecturl");
    assertEquals("Redirect: Warteschleife", waiting.getTitleText());

    HtmlPage page = submit(start);
    assertTrue(page.getUrl().toString().contains("use=redirecturl"));
    for (int reloads = 0; reloads < 50 && page.getTitleText().contains("Warteschleife"); reloads++) {
      Thread.sleep(100);
      page = browser.getPage(page.getUrl());
    }
    assertEquals("Redirect: Synchronisation erfolgreich", page.getTitleText());
    assertTrue(page.asNormalizedText().contains("<sl:NullOperationResponse"));
  }

  @Test
  public void redirectWithWrongUseEndsTheSession() throws Exception {
    browser.getPage(BASE + "Redirect");
    TextPage error = browser.getPage(BASE + "Redirect?use=falsch");
    assertTrue(error.getContent().startsWith("Fehler:"));
    HtmlPage next = browser.getPage(BASE + "Redirect?use=redirecturl");
    assertEquals("Redirect: Start", next.getTitleText());
  }

  @Test
  public void stylesheetTurnsThePropertiesIntoHtml() throws Exception {
    HtmlPage page = submit("Stylesheet");
    assertEquals("Stylesheet: Eigenschaften", page.getTitleText());
    assertTrue(page.asNormalizedText().contains("KeyboxIdentifier\tSecureSignatureKeypair"));
  }

  @Test
  public void cascadeCreatesOnceThenUpdates() throws Exception {
    BKU.carriedOut.clear();
    assertEquals("Kaskadierung: Abschluss", ((HtmlPage) submit("Cascade")).getTitleText());
    assertEquals(List.of("InfoboxAvailableRequest", "InfoboxCreateRequest", "InfoboxUpdateRequest"), BKU.carriedOut);

    BKU.carriedOut.clear();
    assertEquals("Kaskadierung: Abschluss", ((HtmlPage) submit("Cascade")).getTitleText());
    assertEquals(List.of("InfoboxAvailableRequest", "InfoboxUpdateRequest"), BKU.carriedOut);
  }

  @Test
  public void signOnShowsIdentityLinkAndSignature() throws Exception {
    HtmlPage page = submit("SignOn");
    assertEquals("Sign On: Abschluss", page.getTitleText());
    String text = page.asNormalizedText();
    assertTrue(text, text.contains("<pr:GivenName>Xaver</pr:GivenName><pr:FamilyName>Testbuerger</pr:FamilyName>"));
    assertTrue(text, text.matches("(?s).*<dsig:Signature .*<dsig:Object Id=\"signed-data\">Ich melde mich hiermit \\(.+\\) zum Service XY an\\.</dsig:Object></dsig:Signature>.*"));
  }

  @Test
  public void signAttachmentsSignsTheFormWithTheFileHash() throws Exception {
    byte[] plan = "Lageplan\u0000\u00ff".getBytes("ISO-8859-1");
    File file = File.createTempFile("lageplan", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), plan);

    HtmlPage start = browser.getPage(BASE + "SignAttachments");
    HtmlForm form = start.getForms().get(0);
    form.getInputByName("Vorname_").type("Anna <b> & Co");
    form.getInputByName("Nachname_").type("Muster");
    ((HtmlFileInput) form.getInputByName("Beilage_")).setFiles(file);
    HtmlPage page = submit(start);

    assertEquals("Signieren von Beilagen: Abschluss", page.getTitleText());
    String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(plan));
    String text = page.asNormalizedText();
    assertTrue(text, text.matches("(?s).*<dsig:Signature .*<h3>Formular 0815</h3>.*"
        + "Vorname: <code class=\"silver\">Anna <b> & Co</code>.*Nachname: <code class=\"silver\">Muster</code>.*"
        + "<code class=\"silver\">" + hash.replace("+", "\\+") + "</code>.*</dsig:Signature>.*"));
    // The name is text inside the signed page, not markup.
    assertTrue(page.getWebResponse().getContentAsString().contains("Anna &lt;b&gt; &amp; Co"));

    // A sign step that isn't multipart/form-data can't be parsed: that is an error, not an empty page.
    WebRequest post = new WebRequest(new URL(BASE + "SignAttachments?use=sign"), HttpMethod.POST);
    post.setRequestParameters(List.of(new NameValuePair("XMLResponse", "<x/>")));
    browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
    assertEquals(500, browser.getPage(post).getWebResponse().getStatusCode());
  }
}
