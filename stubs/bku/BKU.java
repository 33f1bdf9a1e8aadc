/*
 * Stand-in for the citizen card environment (BKU): the local, card-backed program that the servlets
 * talk to can't be had here, so this plain JDK-only program does its part. It is not the real BKU
 * and holds no real card; its identity link and key pair are made up.
 *
 * Start: java stubs/bku/BKU.java   (listens on 127.0.0.1:3495)
 */
package bku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Security Layer 1.2 over the HTTP binding: a browser posts a form with XMLRequest (and DataURL,
 * RedirectURL, StylesheetURL and fields to pass on) to /http-security-layer-request. The answer is
 * posted to the DataURL as XMLResponse; a 307 with a Location and a request in its body is carried
 * out and answered there in turn.
 */
public class BKU {

  static final String NS_SL = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
  static final String PATH = "/http-security-layer-request";
  static final String KEYBOX = "SecureSignatureKeypair";
  static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

  /** The made-up test citizen on the stand-in card, as the content of the IdentityLink infobox. */
  static final String IDENTITY_LINK = "<sl:XMLContent>"
      + "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:1.0:assertion'"
      + " xmlns:pr='http://reference.e-government.gv.at/namespace/persondata/20020228#'"
      + " MajorVersion='1' MinorVersion='0' Issuer='BKU-Stand-in'>"
      + "<saml:AttributeStatement><saml:Attribute AttributeName='Person'><saml:AttributeValue>"
      + "<pr:Person><pr:Name><pr:GivenName>Xaver</pr:GivenName><pr:FamilyName>Testbuerger</pr:FamilyName></pr:Name>"
      + "<pr:DateOfBirth>1970-01-01</pr:DateOfBirth></pr:Person>"
      + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
      + "</saml:Assertion></sl:XMLContent>";

  /** A field of the browser's form; file name and type are kept as the bytes came (ISO-8859-1). */
  static final class Field {
    final String name, fileName, type;
    final byte[] data;

    Field(String name, String fileName, String type, byte[] data) {
      this.name = name;
      this.fileName = fileName;
      this.type = type;
      this.data = data;
    }

    String text() {
      return new String(data, UTF_8);
    }
  }

  /** A request that can't be carried out; it is answered with an ErrorResponse. */
  static final class SLException extends Exception {
    final int code;

    SLException(int code, String info) {
      super(info);
      this.code = code;
    }
  }

  interface Command {
    String carryOut(Element request, Map<String, Field> form) throws Exception;
  }

  /** The requests the stand-in handles, by the local name of their root element. */
  static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
  /** The card's infoboxes: identifier and stored content, kept while the stand-in runs. */
  static final Map<String, String> infoboxes = Collections.synchronizedMap(new LinkedHashMap<>());
  /** The requests carried out so far, by name, in order. */
  public static final List<String> carriedOut = Collections.synchronizedList(new ArrayList<>());

  static final HttpClient http = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NEVER).version(HttpClient.Version.HTTP_1_1).build();
  static KeyPair keyPair;

  static {
    infoboxes.put("IdentityLink", IDENTITY_LINK);
    COMMANDS.put("NullOperationRequest", (request, form) -> response("NullOperationResponse", ""));
    COMMANDS.put("GetPropertiesRequest", BKU::getProperties);
    COMMANDS.put("InfoboxAvailableRequest", (request, form) -> response("InfoboxAvailableResponse", infoboxIdentifiers()));
    COMMANDS.put("InfoboxCreateRequest", BKU::infoboxCreate);
    COMMANDS.put("InfoboxUpdateRequest", BKU::infoboxUpdate);
    COMMANDS.put("InfoboxReadRequest", BKU::infoboxRead);
    COMMANDS.put("CreateXMLSignatureRequest", BKU::createXMLSignature);
    COMMANDS.put("CreateHashRequest", BKU::createHash);
  }

  public static void main(String[] args) throws Exception {
    // A new RSA key pair is made at each start and held only in memory, so a signature from one
    // run cannot be checked against the key of the next. The real BKU signs with the key pair held
    // on the card.
    keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3495), 0);
    server.createContext(PATH, BKU::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("BKU stand-in: http://127.0.0.1:3495" + PATH);
  }

  // HTTP binding

  static void handle(HttpExchange exchange) throws IOException {
    try {
      String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
      byte[] body = exchange.getRequestBody().readAllBytes();
      boolean multipart = type.startsWith("multipart/form-data");
      Map<String, Field> form = multipart ? parseMultipart(body, type) : parseUrlEncoded(body);

      // Fields ending in "__" are passed on as headers ("Name: Value"), others ending in "_" as parameters.
      List<Field> passOn = new ArrayList<>();
      Map<String, String> headers = new LinkedHashMap<>();
      for (Field field : form.values()) {
        if (field.name.endsWith("__")) {
          String header = field.text();
          headers.put(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
        } else if (field.name.endsWith("_")) {
          passOn.add(field);
        }
      }

      Field redirectURL = form.get("RedirectURL");
      if (redirectURL != null) {
        // The browser goes to the RedirectURL at once; the answer goes to the DataURL all the same.
        exchange.getResponseHeaders().set("Location", redirectURL.text());
        exchange.sendResponseHeaders(303, -1);
        exchange.close();
      }

      String xmlResponse = carryOut(form.get("XMLRequest").data, form);
      URI url = URI.create(form.get("DataURL").text());
      HttpResponse<byte[]> answer = post(url, xmlResponse, passOn, headers, multipart);
      // A 307 with a Location carries the next request in its body (cascading).
      while (answer.statusCode() == 307 && answer.headers().firstValue("Location").isPresent()) {
        url = url.resolve(answer.headers().firstValue("Location").get());
        xmlResponse = carryOut(answer.body(), form);
        answer = post(url, xmlResponse, passOn, headers, multipart);
      }

      Field stylesheetURL = form.get("StylesheetURL");
      if (redirectURL != null) {
        return;
      } else if (stylesheetURL != null) {
        byte[] xslt = http.send(HttpRequest.newBuilder(URI.create(stylesheetURL.text())).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body();
        Transformer transformer = TransformerFactory.newInstance()
            .newTransformer(new StreamSource(new ByteArrayInputStream(xslt), stylesheetURL.text()));
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        transformer.transform(new StreamSource(new ByteArrayInputStream(xmlResponse.getBytes(UTF_8))), new StreamResult(html));
        reply(exchange, "text/html; charset=UTF-8", html.toByteArray());
      } else {
        reply(exchange, answer.headers().firstValue("Content-Type").orElse("text/html"), answer.body());
      }
    } catch (Exception e) {
      e.printStackTrace();
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      byte[] message = ("BKU-Stand-in: " + e).getBytes(UTF_8);
      exchange.sendResponseHeaders(500, message.length);
      exchange.getResponseBody().write(message);
      exchange.close();
    }
  }

  static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** Posts XMLResponse and the passed-on fields in the encoding of the browser's form. */
  static HttpResponse<byte[]> post(URI url, String xmlResponse, List<Field> passOn, Map<String, String> headers,
      boolean multipart) throws IOException, InterruptedException {
    List<Field> fields = new ArrayList<>();
    fields.add(new Field("XMLResponse", null, "text/xml; charset=UTF-8", xmlResponse.getBytes(UTF_8)));
    fields.addAll(passOn);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    String type;
    if (multipart) {
      String boundary = "BKU-" + UUID.randomUUID();
      type = "multipart/form-data; boundary=" + boundary;
      for (Field field : fields) {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.name + "\""
            + (field.fileName != null ? "; filename=\"" + field.fileName + "\"" : "")
            + (field.type != null ? "\r\nContent-Type: " + field.type : "") + "\r\n\r\n").getBytes(ISO_8859_1));
        body.write(field.data);
        body.write("\r\n".getBytes(ISO_8859_1));
      }
      body.write(("--" + boundary + "--\r\n").getBytes(ISO_8859_1));
    } else {
      type = "application/x-www-form-urlencoded; charset=UTF-8";
      List<String> pairs = new ArrayList<>();
      for (Field field : fields) {
        pairs.add(URLEncoder.encode(field.name, UTF_8) + "=" + URLEncoder.encode(field.text(), UTF_8));
      }
      body.write(String.join("&", pairs).getBytes(ISO_8859_1));
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(url).header("Content-Type", type);
    headers.forEach(request::header);
    return http.send(request.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

  static Map<String, Field> parseUrlEncoded(byte[] body) {
    Map<String, Field> form = new LinkedHashMap<>();
    for (String pair : new String(body, ISO_8859_1).split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        String name = URLDecoder.decode(pair.substring(0, equals), UTF_8);
        form.put(name, new Field(name, null, null, URLDecoder.decode(pair.substring(equals + 1), UTF_8).getBytes(UTF_8)));
      }
    }
    return form;
  }

  static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
  static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
  static final Pattern TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.*)$");

  static Map<String, Field> parseMultipart(byte[] body, String type) {
    // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
    String text = "\r\n" + new String(body, ISO_8859_1);
    String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
    Map<String, Field> form = new LinkedHashMap<>();
    int start = text.indexOf(delimiter);
    while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
      int content = text.indexOf("\r\n\r\n", start) + 4;
      int end = text.indexOf(delimiter, content);
      String partHeaders = text.substring(start + delimiter.length(), content);
      Matcher name = NAME.matcher(partHeaders), fileName = FILE_NAME.matcher(partHeaders), partType = TYPE.matcher(partHeaders);
      if (name.find()) {
        form.put(name.group(1), new Field(name.group(1), fileName.find() ? fileName.group(1) : null,
            partType.find() ? partType.group(1).trim() : null, text.substring(content, end).getBytes(ISO_8859_1)));
      }
      start = end;
    }
    return form;
  }

  // Security Layer requests

  static String carryOut(byte[] xmlRequest, Map<String, Field> form) {
    String name = "(unlesbar)";
    try {
      Element request = parse(xmlRequest).getDocumentElement();
      name = request.getLocalName();
      carriedOut.add(name);
      System.out.println("BKU-Stand-in: " + name);
      Command command = NS_SL.equals(request.getNamespaceURI()) ? COMMANDS.get(name) : null;
      if (command == null) {
        throw new SLException(1000, "Unbekannter Request: " + name);
      }
      return command.carryOut(request, form);
    } catch (SLException e) {
      return error(e.code, e.getMessage());
    } catch (Exception e) {
      return error(2000, name + " nicht ausf\u00fchrbar: " + e);
    }
  }

  static String getProperties(Element request, Map<String, Field> form) {
    StringBuilder properties = new StringBuilder();
    for (String command : COMMANDS.keySet()) {
      properties.append(element("RequestType", command));
    }
    properties.append(element("KeyboxIdentifier", KEYBOX)).append(infoboxIdentifiers());
    return response("GetPropertiesResponse", properties.toString());
  }

  static String infoboxIdentifiers() {
    StringBuilder identifiers = new StringBuilder();
    synchronized (infoboxes) {
      for (String infobox : infoboxes.keySet()) {
        identifiers.append(element("InfoboxIdentifier", infobox));
      }
    }
    return identifiers.toString();
  }

  static String infoboxCreate(Element request, Map<String, Field> form) throws SLException {
    String infobox = text(request, "InfoboxIdentifier");
    if (infoboxes.putIfAbsent(infobox, "") != null) {
      throw new SLException(4001, "Infobox existiert bereits: " + infobox);
    }
    return response("InfoboxCreateResponse", "");
  }

  static String infoboxUpdate(Element request, Map<String, Field> form) throws Exception {
    String infobox = text(request, "InfoboxIdentifier");
    StringBuilder content = new StringBuilder();
    for (Node node = first(request, "BinaryFileParameters").getFirstChild(); node != null; node = node.getNextSibling()) {
      content.append(serialize(node));
    }
    if (infoboxes.replace(infobox, content.toString()) == null) {
      throw new SLException(4000, "Infobox existiert nicht: " + infobox);
    }
    return response("InfoboxUpdateResponse", "");
  }

  static String infoboxRead(Element request, Map<String, Field> form) throws SLException {
    String infobox = text(request, "InfoboxIdentifier");
    String content = infoboxes.get(infobox);
    if (content == null) {
      throw new SLException(4000, "Infobox existiert nicht: " + infobox);
    }
    return response("InfoboxReadResponse", "<sl:BinaryFileData>" + content + "</sl:BinaryFileData>");
  }

  /** An enveloping XML signature over the XMLContent of the DataObject, made with the stand-in's key pair. */
  static String createXMLSignature(Element request, Map<String, Field> form) throws Exception {
    Element dataObjectInfo = first(request, "DataObjectInfo");
    // Only Structure='enveloping' with the SecureSignatureKeypair keybox is accepted here; every
    // other request ends in error 2000. The Security Layer also defines detached signatures, which
    // the real BKU can create.
    if (!KEYBOX.equals(text(request, "KeyboxIdentifier")) || !"enveloping".equals(dataObjectInfo.getAttribute("Structure"))) {
      throw new SLException(2000, "Nur Structure='enveloping' mit dem Keybox " + KEYBOX + " wird unterst\u00fctzt.");
    }
    Document document = newDocumentBuilder().newDocument();
    Element root = document.createElementNS(NS_SL, "sl:CreateXMLSignatureResponse");
    document.appendChild(root);

    List<XMLStructure> content = new ArrayList<>();
    for (Node node = first(dataObjectInfo, "XMLContent").getFirstChild(); node != null; node = node.getNextSibling()) {
      content.add(new DOMStructure(document.importNode(node, true)));
    }
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    XMLObject object = factory.newXMLObject(content, "signed-data", null, null);
    Reference reference = factory.newReference("#signed-data", factory.newDigestMethod(DigestMethod.SHA256, null),
        List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
    SignedInfo signedInfo = factory.newSignedInfo(
        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
    KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
    // The stub signs at once, without asking anyone. The real BKU first shows the data to the
    // citizen and signs only after the signature PIN is entered.
    DOMSignContext context = new DOMSignContext(keyPair.getPrivate(), root);
    context.setDefaultNamespacePrefix("dsig");
    factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newKeyValue(keyPair.getPublic()))),
        List.of(object), null, null).sign(context);
    return serialize(document);
  }

  /** The digest of a form field that the browser posted (Content Reference='formdata:NAME'). */
  static String createHash(Element request, Map<String, Field> form) throws Exception {
    Element hashInfo = first(request, "HashInfo");
    String reference = first(hashInfo, "Content").getAttribute("Reference");
    Field field = reference.startsWith("formdata:") ? form.get(reference.substring(9)) : null;
    if (field == null || !SHA1.equals(text(hashInfo, "HashAlgorithm"))) {
      throw new SLException(2000, "Kein Hash m\u00f6glich f\u00fcr " + reference + " mit " + text(hashInfo, "HashAlgorithm"));
    }
    String hashValue = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(field.data));
    return response("CreateHashResponse", "<sl:HashInfo>" + element("HashValue", hashValue) + "</sl:HashInfo>");
  }

  // XML helpers

  static String response(String name, String content) {
    return "<?xml version='1.0' encoding='UTF-8'?><sl:" + name + " xmlns:sl='" + NS_SL + "'>" + content + "</sl:" + name + ">";
  }

  static String error(int code, String info) {
    return response("ErrorResponse", element("ErrorCode", String.valueOf(code)) + element("Info", info));
  }

  static String element(String name, String text) {
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return "<sl:" + name + ">" + escaped + "</sl:" + name + ">";
  }

  static Element first(Element parent, String name) throws SLException {
    Element element = (Element) parent.getElementsByTagNameNS(NS_SL, name).item(0);
    if (element == null) {
      throw new SLException(2000, "Element fehlt: " + name);
    }
    return element;
  }

  static String text(Element parent, String name) throws SLException {
    return first(parent, name).getTextContent().trim();
  }

  static DocumentBuilder newDocumentBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder();
  }

  static Document parse(byte[] xml) throws Exception {
    return newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  static String serialize(Node node) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }
}
