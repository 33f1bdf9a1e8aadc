<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the BKU's answer (Stylesheet: GetPropertiesResponse) into an HTML page that lists each
     element of the answer with its name and text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/*">
    <html>
      <head><title>Stylesheet: Eigenschaften</title></head>
      <body>
        <p>Die BKU meldet folgende Eigenschaften:</p>
        <table border="1">
          <xsl:for-each select="*">
            <tr>
              <td><code><xsl:value-of select="local-name()"/></code></td>
              <td><xsl:value-of select="."/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
