/*
 * Tests DynamicOdtUtils on small ODT archives built in memory. Each test loads one as a template,
 * optionally adds XML data, and checks content.xml after preprocessing or rendering. The static
 * helpers odt and content are also imported by MainTest and OfficeServerTest. The private
 * sendResponse helper passes a proxy in place of a servlet response and records the content type,
 * the headers and the body that the response receives.
 */
package it.wego.dynodtpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.xml.sax.SAXParseException;

public class DynamicOdtUtilsTest
{
	/**
	 * A minimal ODT: mimetype, manifest, and a content.xml holding the given office:text body.
	 */
	static byte[] odt(String body) throws Exception
	{
		// Entries are written in order: mimetype first, then the manifest listing content.xml,
		// then content.xml itself.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
		zipOutputStream.putNextEntry(new ZipEntry("mimetype"));
		zipOutputStream.write("application/vnd.oasis.opendocument.text".getBytes("UTF-8"));
		zipOutputStream.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
		zipOutputStream.write(("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
				+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
				+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
				+ "</manifest:manifest>").getBytes("UTF-8"));
		zipOutputStream.putNextEntry(new ZipEntry("content.xml"));
		// The body is wrapped in office:text, with the office and text namespaces declared so the
		// fragment parses as ODF content.
		zipOutputStream.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content "
				+ "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
				+ "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
				+ "<office:body><office:text>" + body + "</office:text></office:body></office:document-content>")
				.getBytes("UTF-8"));
		// Closing the zip stream writes the central directory. Reading the bytes before this would
		// yield an incomplete archive.
		zipOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Reads the content.xml of any ODT by loading it as a new template, so rendered output can be
	 * inspected as text.
	 */
	static String content(byte[] odtData) throws Exception
	{
		return new String(DynamicOdtUtils.newInstance().withTemplate(odtData).getContentXmlData(), "UTF-8");
	}

	@Test
	public void testRender() throws Exception
	{
		// The expression name is split across a text:span, as word processors store edited text.
		// The directives sit in paragraphs of their own.
		DynamicOdtUtils utils = DynamicOdtUtils.newInstance().withTemplateBase64(Base64.encodeBase64String(odt(
				"<text:p>Hello ${data.na<text:span>me</text:span>}</text:p>"
						+ "<text:p><text:span>[#list data.item as i]</text:span></text:p><text:p>Item ${i}</text:p>"
						+ "<text:p><text:span>[/#list]</text:span></text:p>"))).withDataXml(
				"<data><name>Ann</name><item>a</item><item>b</item></data>");
		String result = content(utils.getOdtResultData());
		// The match expects three things: the split pieces joined into Hello Ann with an empty
		// span left behind, the directive-only paragraphs gone, and one Item paragraph per item
		// element. The [^>]* allows attributes that preprocessing adds to text:p.
		assertTrue(result, result.matches(".*<text:p[^>]*>Hello Ann<text:span/></text:p>"
				+ "<text:p[^>]*>Item a</text:p><text:p[^>]*>Item b</text:p></office:text>.*"));
		// getOdtDataB64 must equal the Base64 of the same rendered bytes that getResult returns.
		assertEquals(utils.getOdtDataB64(), Base64.encodeBase64String(utils.getResult()));
	}

	@Test
	public void testRenderWithoutDataFails() throws Exception
	{
		// No withDataXml call, so rendering has no data model and is expected to throw
		// NullPointerException.
		DynamicOdtUtils utils = DynamicOdtUtils.newInstance().withTemplate(odt("<text:p>${data.name}</text:p>"));
		try
		{
			utils.getOdtResultData();
			fail("rendered without data");
		} catch (NullPointerException e)
		{
		}
	}

	@Test
	public void testZeroIndexSequencesJoined() throws Exception
	{
		// Index zero followed by the default operator ! is split by a span. After preprocessing,
		// the index is joined back into the expression and the span remains, emptied.
		DynamicOdtUtils utils = DynamicOdtUtils.newInstance().withTemplate(odt(
				"<text:p>${data.name[<text:span>0</text:span>]!}</text:p>"));
		utils.preProcessFreemarkerFromContentXmlData();
		assertTrue(new String(utils.getContentXmlData(), "UTF-8").contains(
				"<text:p>${data.name[0]!}<text:span></text:span></text:p>"));
	}

	@Test
	public void testInvalidXmlAfterPreProcessing() throws Exception
	{
		// unescaping the "&amp;" puts a CDATA mark inside the attribute
		byte[] template = odt("<text:p text:style-name=\"${a &amp;&amp; b}\">x</text:p>");
		try
		{
			// With default configuration, the XML check after preprocessing rejects the content
			// with a SAXParseException.
			DynamicOdtUtils.newInstance().withTemplate(template).preProcessFreemarkerFromContentXmlData();
			fail("invalid xml accepted");
		} catch (SAXParseException e)
		{
		}
		// Setting IGNORE_TEMPLATE_XML_VALIDATION_PARAM to the string true lets both preprocessing
		// and writing content.xml back into the zip complete without throwing.
		DynamicOdtUtils.newInstance().withTemplate(template).withConfig(
				ImmutableMap.of(DynamicOdtUtils.IGNORE_TEMPLATE_XML_VALIDATION_PARAM, "true"))
				.preProcessFreemarkerFromContentXmlData().updateContentXmlInZipFile();
	}

	@Test
	public void testSendResponse() throws Exception
	{
		DynamicOdtUtils utils = DynamicOdtUtils.newInstance().withTemplate(odt("<text:p>${data.name}</text:p>"))
				.withDataXml("<data><name>Ann</name></data>");
		// The .doc extension of the requested name is expected to be replaced by odt, matching the
		// ODT content type.
		Map<String, Object> sent = sendResponse(utils, "report.doc");
		assertEquals("application/vnd.oasis.opendocument.text", sent.get("setContentType"));
		assertEquals("attachment; filename=\"report.odt\"", sent.get("Content-Disposition"));
		assertTrue(content((byte[]) sent.get("body")).contains("Ann"));
		// An empty name is expected to fall back to file. A .docx name is expected to be kept as
		// given.
		assertEquals("attachment; filename=\"file\"", sendResponse(utils, "").get("Content-Disposition"));
		assertEquals("attachment; filename=\"report.docx\"", sendResponse(utils, "report.docx").get(
				"Content-Disposition"));
	}

	/**
	 * Records the content type, the headers and the body that sendResponse hands to the response.
	 */
	private static Map<String, Object> sendResponse(DynamicOdtUtils utils, String fileName) throws Exception
	{
		final Map<String, Object> sent = Maps.newHashMap();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The proxy answers getOutputStream with a stream that copies every byte into body. Each
		// other call is recorded and returns null.
		utils.sendResponse(fileName, (HttpServletResponse) Proxy.newProxyInstance(
				DynamicOdtUtilsTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						if (method.getName().equals("getOutputStream"))
						{
							return new ServletOutputStream()
							{
								public void write(int b)
								{
									body.write(b);
								}
							};
						}
						// Two-argument calls such as setHeader(name, value) are stored under the
						// header name. One-argument calls such as setContentType are stored under
						// the method name. The stored value is the last argument.
						sent.put(args.length == 2 ? (String) args[0] : method.getName(), args[args.length - 1]);
						return null;
					}
				}));
		// The body is copied only after sendResponse has returned, so it holds everything written.
		sent.put("body", body.toByteArray());
		return sent;
	}
}
