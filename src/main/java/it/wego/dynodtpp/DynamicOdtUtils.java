/*
 * Fills an ODT (zipped OpenDocument) template with values from an XML data document and can
 * convert the result through a running OpenOffice instance. Callers configure an instance fluently
 * with withTemplate, withDataXml and withConfig, then call getResult, getConvertedResultData or
 * sendResponse. The first of these calls runs processTemplate. In that run, preProcess makes
 * FreeMarker tags that office markup has split into contiguous text and marks the elements holding
 * them. applyTemplate then renders through JOOReports, and postProcess removes marked elements
 * left empty. Each step replaces the whole odtData zip, while contentXmlData caches its
 * content.xml and is cleared after rendering so the next read comes from the rendered zip.
 */
package it.wego.dynodtpp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.artofsolving.jodconverter.DefaultDocumentFormatRegistry;
import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.DocumentFormat;
import com.artofsolving.jodconverter.DocumentFormatRegistry;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.StreamOpenOfficeDocumentConverter;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import freemarker.ext.dom.NodeModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.jooreports.templates.DocumentTemplate;
import net.sf.jooreports.templates.DocumentTemplateException;
import net.sf.jooreports.templates.DocumentTemplateFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DynamicOdtUtils
{
	private static final String CONTENT_XML_FILE_NAME = "content.xml";
	private static final String UTF8 = "UTF-8";
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Bytes of the current zip: the template until applyTemplate succeeds, then the rendered
	 * document; each rewriting step replaces the array as a whole.
	 */
	private byte[] odtData;
	/**
	 * Cached content.xml of odtData; null means getContentXmlData must re-read it from the zip,
	 * and any step that changes it must call updateContentXmlInZipFile before odtData is used
	 * again.
	 */
	private byte[] contentXmlData;
	private byte[] xmlSourceData;
	/**
	 * File extension looked up in the JODConverter registry; the value odt skips the OpenOffice
	 * conversion entirely.
	 */
	private String outputFormat = DOCUMENT_FORMAT_ODT;
	/**
	 * When true, validateContentXmlData swallows parse failures of rewritten content.xml; the
	 * first read in getContentXmlData is checked regardless.
	 */
	private boolean ignoreTemplateXmlValidation = false;
	/**
	 * Set only after a successful applyTemplate and never reset, so rendering succeeds at most
	 * once per instance.
	 */
	private boolean hasProcessRun = false;
	/**
	 * Kept as a string and parsed only when a conversion opens the socket, so a non-numeric value
	 * fails there with NumberFormatException.
	 */
	private String openOfficePort = "8100";
	private String openOfficeHost = "localhost";

	public static final String DOCUMENT_FORMAT_ODT = "odt";
	public static final String DOCUMENT_FORMAT_DOC = "doc";
	public static final String DOCUMENT_FORMAT_PDF = "pdf";
	// configuration params names
	public static final String CONFIG_PARAM_PREFIX = "it.wego.dynamicodt.";
	public static final String OPENOFFICE_HOST_PARAM = CONFIG_PARAM_PREFIX + "OPENOFFICE_HOST";
	public static final String OPENOFFICE_PORT_PARAM = CONFIG_PARAM_PREFIX + "OPENOFFICE_PORT";
	public static final String DEFAULT_OUTPUT_FORMAT_PARAM = CONFIG_PARAM_PREFIX + "DEFAULT_OUTPUT_FORMAT";
	public static final String IGNORE_TEMPLATE_XML_VALIDATION_PARAM = CONFIG_PARAM_PREFIX
			+ "IGNORE_TEMPLATE_XML_VALIDATION";

	private static final DocumentFormatRegistry documentFormatRegistry = new DefaultDocumentFormatRegistry();
	/**
	 * newDocumentBuilderFactory calls setFeature, which throws ParserConfigurationException if the
	 * JAXP parser lacks a feature; that is why the constructor and newInstance declare it.
	 */
	private final DocumentBuilder documentBuilder = newDocumentBuilderFactory().newDocumentBuilder();
	/**
	 * Plain transformer with default settings, used by setContentXmlFromDocument, so serialised
	 * content.xml gets no added indentation.
	 */
	private final Transformer transformer = TransformerFactory.newInstance().newTransformer();

	private DynamicOdtUtils() throws ParserConfigurationException, TransformerConfigurationException
	{
	}

	public static DynamicOdtUtils newInstance() throws ParserConfigurationException, TransformerConfigurationException
	{
		return new DynamicOdtUtils();
	}

	public DocumentFormat getResponseDocumentFormat()
	{
		return documentFormatRegistry.getFormatByFileExtension(outputFormat);
	}

	public DynamicOdtUtils withTemplateBase64(String b64odt)
	{
		return withTemplate(Base64.decodeBase64(b64odt));
	}

	public DynamicOdtUtils withOutputFormat(String outputFormat)
	{
		checkArgument(!Strings.isNullOrEmpty(outputFormat));
		this.outputFormat = outputFormat;
		return this;
	}

	public DynamicOdtUtils withTemplate(byte[] zipFile)
	{
		checkNotNull(zipFile);
		odtData = zipFile;
		return this;
	}

	@SuppressWarnings("unchecked")
	public DynamicOdtUtils withConfig(Map parameters)
	{
		// Each setting keeps its current value when its key is absent; present values go through
		// String.valueOf, so non-string map values are accepted.
		openOfficeHost = String.valueOf(Objects.firstNonNull(parameters.get(OPENOFFICE_HOST_PARAM), openOfficeHost));
		openOfficePort = String.valueOf(Objects.firstNonNull(parameters.get(OPENOFFICE_PORT_PARAM), openOfficePort));
		outputFormat = String.valueOf(Objects.firstNonNull(parameters.get(DEFAULT_OUTPUT_FORMAT_PARAM), outputFormat));
		// parseBoolean yields true only for "true" in any letter case; any other value, e.g.
		// "yes", leaves validation failures fatal.
		ignoreTemplateXmlValidation = Boolean.parseBoolean(String.valueOf(Objects.firstNonNull(
				parameters.get(IGNORE_TEMPLATE_XML_VALIDATION_PARAM), ignoreTemplateXmlValidation)));
		return this;
	}

	public DynamicOdtUtils withDataXml(String xmlSourceData) throws UnsupportedEncodingException
	{
		return withDataXml(xmlSourceData.getBytes(UTF8));
	}

	public DynamicOdtUtils withDataXml(byte[] xmlSourceData)
	{
		checkNotNull(xmlSourceData);
		this.xmlSourceData = xmlSourceData;
		return this;
	}

	public byte[] getOdtData()
	{
		checkNotNull(odtData, "odt data is null");
		return odtData;
	}

	public String getOdtDataB64()
	{
		return Base64.encodeBase64String(getOdtData());
	}

	public byte[] getResult()
	{
		return getConvertedResultData(outputFormat);
	}

	public byte[] getOdtResultData()
	{
		// Lazy trigger for the whole pipeline; checked exceptions from it are rethrown unchecked
		// by Throwables.propagate.
		if (!hasProcessRun) {
			try
			{
				processTemplate();
			} catch (Exception ex)
			{
				Throwables.propagate(ex);
			}
		}
		return odtData;
	}

	public byte[] getConvertedResultData(String format)
	{
		// Runs processing if it has not run yet; the odt case then returns the zip directly
		// without contacting OpenOffice.
		checkNotNull(getOdtResultData());
		if (Objects.equal(format, DOCUMENT_FORMAT_ODT))
		{
			return odtData;
		}
		logger.debug("converting document to {} format", format);
		OpenOfficeConnection openOfficeConnection = new SocketOpenOfficeConnection(openOfficeHost, Integer
				.valueOf(openOfficePort));
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try
		{
			openOfficeConnection.connect();
			try
			{
				DocumentConverter documentConverter = new StreamOpenOfficeDocumentConverter(openOfficeConnection);
				// Reads the rendered zip as ODT and writes the target format into memory;
				// disconnect runs in finally even if convert throws, while a failed connect
				// surfaces as RuntimeException.
				documentConverter.convert(new ByteArrayInputStream(odtData), documentFormatRegistry
						.getFormatByFileExtension(DOCUMENT_FORMAT_ODT), byteArrayOutputStream, documentFormatRegistry
						.getFormatByFileExtension(format));
			} finally
			{
				openOfficeConnection.disconnect();
			}
		} catch (ConnectException e)
		{
			throw new RuntimeException(e);
		}
		return byteArrayOutputStream.toByteArray();
	}

	public byte[] getContentXmlData() throws Exception
	{
		// Lazy: scans entries in zip order until one is named content.xml; if none exists,
		// getNextEntry returns null and checkNotNull throws NullPointerException.
		if (contentXmlData == null) {
			logger.debug("reading content.xml from zip file");
			ZipInputStream zipInputStream = new ZipInputStream(
					new ByteArrayInputStream(getOdtData()));
			byte[] data = null;
			while (data == null) {
				ZipEntry nextEntry = zipInputStream.getNextEntry();
				checkNotNull(nextEntry);
				if (Objects.equal(nextEntry.getName(), CONTENT_XML_FILE_NAME)) {
					data = IOUtils.toByteArray(zipInputStream);
				}
			}
			zipInputStream.close();
			// This check bypasses ignoreTemplateXmlValidation, so any exception the parser throws
			// for the template's own content.xml propagates.
			validateXmlFile(data);
			contentXmlData = data;
		}
		return contentXmlData;
	}

	/**
	 * updates odtData with contentXmlData
	 */
	protected DynamicOdtUtils updateContentXmlInZipFile() throws Exception
	{
		// contentXmlData must already be set by getContentXmlData or a rewriting step, since it is
		// written into the new zip.
		validateContentXmlData();
		logger.debug("updating content.xml in zip file");
		ZipInputStream zipInputStream = new ZipInputStream(
				new ByteArrayInputStream(odtData));
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
		zipOutputStream.setLevel(Deflater.BEST_SPEED);
		ZipEntry nextEntry;
		while ((nextEntry = zipInputStream.getNextEntry()) != null)
		{
			// Every entry is copied into a fresh ZipEntry carrying only its name, so the new
			// archive keeps the entry order, deflates all entries at BEST_SPEED and swaps in the
			// cached content.xml.
			if (Objects.equal(nextEntry.getName(), CONTENT_XML_FILE_NAME))
			{
				zipOutputStream.putNextEntry(new ZipEntry(CONTENT_XML_FILE_NAME));
				IOUtils.write(contentXmlData, zipOutputStream);
			} else
			{
				zipOutputStream.putNextEntry(new ZipEntry(nextEntry.getName()));
				IOUtils.copy(zipInputStream, zipOutputStream);
			}
			zipOutputStream.closeEntry();
		}
		zipInputStream.close();
		zipOutputStream.close();
		odtData = byteArrayOutputStream.toByteArray();
		return this;
	}

	/**
	 * updates contentXmlData with indented version
	 */
	protected DynamicOdtUtils indentContentXml() throws Exception
	{
		logger.debug("indenting content.xml");
		// A separate transformer keeps the indent settings out of the shared one used by
		// setContentXmlFromDocument.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(getContentXmlAsDocument()), new StreamResult(
				byteArrayOutputStream));
		contentXmlData = byteArrayOutputStream.toByteArray();
		// Writing back to the zip is required because applyTemplate reads odtData, not
		// contentXmlData.
		updateContentXmlInZipFile();
		dumpFileIfDebug(odtData, "dynamicodt_template_indented_", DOCUMENT_FORMAT_ODT, "indented template");
		return this;
	}

	protected DynamicOdtUtils preProcess() throws Exception
	{
		dumpFileIfDebug(odtData, "dynamicodt_template_orig_", DOCUMENT_FORMAT_ODT, "original template");
		// Order matters: tag merging makes FreeMarker text contiguous before marking, and marking
		// re-parses content.xml, so the string rewrite must leave parseable XML.
		preProcessFreemarkerFromContentXmlData();
		markFtlTagsInContentXml();
		updateContentXmlInZipFile();
		dumpFileIfDebug(odtData, "dynamicodt_template_pp_", DOCUMENT_FORMAT_ODT, "pre-processed template");
		return this;
	}

	protected DynamicOdtUtils postProcess() throws Exception
	{
		dumpFileIfDebug(odtData, "dynamicodt_result_orig_", DOCUMENT_FORMAT_ODT, "original result");
		// Depends on the ftlContentNode attributes written during preProcess being present in the
		// rendered content.xml.
		removeEmptyFtlTagsInContentXml();
		updateContentXmlInZipFile();
		dumpFileIfDebug(odtData, "dynamicodt_template_pp_", DOCUMENT_FORMAT_ODT, "post-processed result");
		return this;
	}

	protected DynamicOdtUtils processTemplate() throws Exception
	{
		preProcess();
		try
		{
			applyTemplate();
		} catch (Exception ex)
		{
			// The retry happens only with debug logging on, otherwise the failure goes on to the
			// caller. applyTemplate sets hasProcessRun only after it succeeds, so the second call
			// passes its checkArgument.
			if (logger.isDebugEnabled()) {
				logger.warn("got exception, indenting content.xml and retrying  .. ");
				indentContentXml();
				applyTemplate();
			} else
				throw ex;
		}
		postProcess();
		return this;
	}

	protected DynamicOdtUtils applyTemplate() throws SAXException, IOException, ParserConfigurationException,
	DocumentTemplateException
	{
		// Both template and data are required; checkArgument turns a second rendering into
		// IllegalArgumentException.
		checkNotNull(xmlSourceData);
		checkNotNull(odtData);
		checkArgument(!hasProcessRun);
		logger.debug("applying jod/ftl template");
		dumpFileIfDebug(xmlSourceData, "dynamicodt_data_", "xml", "source data xml");
		// The data gets its own namespace-aware builder; comments and processing instructions are
		// stripped and simplify merges adjacent text nodes, so FreeMarker sees plain element text.
		DocumentBuilderFactory sourceFactory = newDocumentBuilderFactory();
		sourceFactory.setNamespaceAware(true);
		sourceFactory.setIgnoringElementContentWhitespace(true);
		Document sourceDocument = sourceFactory.newDocumentBuilder().parse(
				new InputSource(new ByteArrayInputStream(xmlSourceData)));
		NodeModel.removeComments(sourceDocument);
		NodeModel.removePIs(sourceDocument);
		NodeModel.simplify(sourceDocument);
		NodeModel sourceData = NodeModel.wrap(sourceDocument);
		DocumentTemplate documentTemplate = new DocumentTemplateFactory()
		.getTemplate(new ByteArrayInputStream(odtData));

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		documentTemplate.createDocument(sourceData, byteArrayOutputStream);
		odtData = byteArrayOutputStream.toByteArray();
		// Clearing the cache forces the next getContentXmlData to read content.xml from the
		// rendered zip instead of the template.
		contentXmlData = null;
		hasProcessRun = true;
		dumpFileIfDebug(odtData, "dynamicodt_result_", DOCUMENT_FORMAT_ODT, "result");
		return this;
	}

	/**
	 * pre-process the freemarker tag sequences in the .odt template to potential multi-line string patterns
	 */
	protected DynamicOdtUtils preProcessFreemarkerFromContentXmlData() throws Exception
	{
		// Loads the cache if needed; the rewrite then works on the cached bytes as one UTF-8
		// string.
		getContentXmlData();
		logger.debug("processing content.xml");
		String contentXmlString = new String(contentXmlData, UTF8);
		// drop the tags inside "[0]" sequences
		contentXmlString = seekAndReplace(contentXmlString, "\\[(<[^>]*>)*0(<[^>]*>)*\\]",
				new Function<String, String>()
		{
			public String apply(String input)
			{
				return seekAndReplace(input, "[<][^>]*[>]", Functions.<String>constant(""), true, true);
			}
		}, false, false);

		// drop "[#-- *--#]" sequences
		contentXmlString = contentXmlString.replaceAll("\\[#-- *--#\\]", "");

		// replace freemarker tag sequences (ie, '[' + ... + ']' or '${' + ... + '}', as openoffice/libreoffice may
		// split such strings into several parts with in-between tags
		// ie, the simple placeholder "[hint_to_user]" may become "[hin<some-tag>t_to_u</some-tag>ser]"
		// here, we drop all tags in such tag sequences (keeping only the content)
		contentXmlString = seekAndReplace(contentXmlString, "\\[[^\\]\\[]*(\\[0\\])?[^\\]]*\\]|(\\$\\{[^}]+\\})",
				new Function<String, String>()
		{
			public String apply(String input)
			{
				if (input.startsWith("[#--"))
					// this is a freemarker comment '[#--.*--]'
					return input;
				// Same tag moving as for "[0]", plus XML unescaping: "[#if a &gt; b]" becomes
				// "[#if a > b]" wrapped in CDATA_FTL_START and CDATA_FTL_END, so the raw ">" stays
				// inside a CDATA section.
				return seekAndReplace(input, "[<][^>]*[>]", Functions.<String>constant(""), true, true);
			}
		}, false, false);

		contentXmlData = contentXmlString.getBytes(UTF8);
		// This check honours ignoreTemplateXmlValidation, because the rewrite can yield markup the
		// parser rejects.
		validateContentXmlData();
		return this;
	}

	/**
	 * Replaces each match with the function's result. With appendAtTheEnd, the original matched
	 * texts are added after the whole result. With tryXmlUnescape, the result is XML-unescaped and
	 * is wrapped in the CDATA markers if that changed anything.
	 */
	private String seekAndReplace(String dataStr, String patternStr,
			Function<? super String, String> replacementBuilderFunction, boolean appendAtTheEnd, boolean tryXmlUnescape)
	{
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(dataStr);
		StringBuffer stringBuffer = new StringBuffer();
		StringBuilder endCatcher = new StringBuilder();
		while (matcher.find())
		{
			String group = matcher.group();
			String newGroup = replacementBuilderFunction.apply(group);
			if (!Objects.equal(group, newGroup))
				logger.trace("replacing '{}' with '{}'", group, newGroup);
			// Backslashes and dollar signs are escaped so appendReplacement inserts them
			// literally; unescaped, "${x}" would be read as a named group reference.
			matcher.appendReplacement(stringBuffer, newGroup.replace("\\", "\\\\").replace("$", "\\$"));
			// Collects the matched text, not its replacement, so with an empty replacement the
			// removed tags reappear at the end in their original order.
			endCatcher.append(group);
		}
		matcher.appendTail(stringBuffer);
		String newDataStr = stringBuffer.toString();
		if (tryXmlUnescape)
		{
			String afterXmlUnescape = StringEscapeUtils.unescapeXml(newDataStr);
			if (!Objects.equal(afterXmlUnescape, newDataStr))
				afterXmlUnescape = CDATA_FTL_START + afterXmlUnescape + CDATA_FTL_END;
			newDataStr = afterXmlUnescape;
		}
		if (appendAtTheEnd)
			return newDataStr + endCatcher.toString();
		else
			return newDataStr;
	}

	private void validateContentXmlData() throws Exception
	{
		try
		{
			validateXmlFile(contentXmlData);
		} catch (Exception e)
		{
			// Parse failures are rethrown unless ignoreTemplateXmlValidation is set.
			if (!ignoreTemplateXmlValidation)
				throw e;
		}
	}

	/**
	 * A non-validating parse that only checks that the bytes are parseable XML; the handler logs
	 * warnings and errors, and any exception thrown by parse propagates to the caller.
	 */
	private void validateXmlFile(byte[] data) throws Exception
	{
		logger.debug("validating xml file");
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new ErrorHandler()
		{
			public void warning(SAXParseException e) throws SAXException
			{
				logger.debug("xml error = {}", e.toString());
			}

			public void error(SAXParseException e) throws SAXException
			{
				logger.warn("xml error = ", e);
			}

			public void fatalError(SAXParseException e) throws SAXException
			{
				logger.error("xml error = ", e);
			}
		});
		builder.parse(new InputSource(new ByteArrayInputStream(data)));
	}

	private void dumpFileIfDebug(byte[] data, String filePrefix, String fileExt, String contentDesc)
	{
		// Runs only with debug logging and non-null data; a failed write becomes RuntimeException,
		// so enabling debug logging can make processing fail.
		if (logger.isDebugEnabled() && data != null) {
			try
			{
				File file = File.createTempFile(filePrefix, "." + fileExt);
				FileUtils.writeByteArrayToFile(file, data);
				logger.debug("dumped {} to file {}", contentDesc, file.getCanonicalPath());
			} catch (IOException ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}

	public void sendResponse(String fileName, HttpServletResponse response) throws IOException
	{
		// MIME type and file extension both come from the registry entry for outputFormat.
		response.setContentType(getResponseDocumentFormat().getMimeType());
		// A null or empty name becomes "file"; a trailing dot plus three characters is swapped for
		// the target extension, e.g. "report.odt" with pdf gives "report.pdf", while "file" gets
		// no extension.
		fileName = Objects.firstNonNull(Strings.emptyToNull(fileName), "file").replaceFirst("[.]...$", "."
				+ getResponseDocumentFormat().getFileExtension());
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		// getResult runs the whole pipeline and any conversion before anything is written.
		IOUtils.write(getResult(), response.getOutputStream());
	}

	/**
	 * translate "[template:xxx]" syntax to current freemarker syntax
	 */
	public DynamicOdtUtils applyLegacyTemplateSyntaxToContentXml() throws Exception
	{
		// Works on cached content.xml only; the zip changes only after a later
		// updateContentXmlInZipFile.
		String contentXmlTemplateDataStr = new String(getContentXmlData(), UTF8);
		// preprocess for backward compatibility with "[template:...]" syntax
		contentXmlTemplateDataStr = contentXmlTemplateDataStr.replaceAll("\\[template:put field= *([^\\]]*)\\]",
				"\\${$1[0]!}");
		contentXmlTemplateDataStr = contentXmlTemplateDataStr.replaceAll("\\[template:repeat field= *([^\\]]*)\\]",
				"[#list $1]");
		contentXmlTemplateDataStr = contentXmlTemplateDataStr.replaceAll("\\[/template:repeat\\]", "[/#list]");
		contentXmlData = contentXmlTemplateDataStr.getBytes(UTF8);
		validateContentXmlData();
		return this;
	}

	/**
	 * In content.xml text, the start marker opens a CDATA section and the end marker closes it,
	 * while FreeMarker reads both as comments that produce no output.
	 */
	private static final String CDATA_FTL_START = "[#-- <![CDATA[ --]";
	private static final String CDATA_FTL_END = "[#-- ]]> --]";

	/**
	 * Used as both attribute name and value to tag elements whose text holds FreeMarker syntax.
	 */
	private static final String FTL_CONTENT_NODE_ATTRIBUTE = "ftlContentNode";

	/**
	 * Marks each element whose full text contains "[#", "[/#", "]", "${" or "}"; getTextContent
	 * includes descendants, so ancestors such as the body are marked too, and only the later
	 * emptiness check decides what is removed.
	 */
	public DynamicOdtUtils markFtlTagsInContentXml() throws Exception
	{
		logger.debug("marking ftl tags");
		Document document = getContentXmlAsDocument();
		NodeList elements = document.getElementsByTagName("*");
		Pattern ftlTextPattern = Pattern.compile("\\[#|\\[/#|\\]|\\$\\{|\\}");
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node instanceof Element && ftlTextPattern.matcher(Strings.nullToEmpty(node.getTextContent())).find()) {
				((Element) node).setAttribute(FTL_CONTENT_NODE_ATTRIBUTE, FTL_CONTENT_NODE_ATTRIBUTE);
			}
		}
		setContentXmlFromDocument(document);
		return this;
	}

	public DynamicOdtUtils removeEmptyFtlTagsInContentXml() throws Exception
	{
		logger.debug("removing empty ftl tags");
		Document document = getContentXmlAsDocument();
		// Repeats passes until one finds no marked element with empty text; matches are collected
		// before removal because the NodeList from getElementsByTagName is live.
		do
		{
			List<Node> toRemove = Lists.newArrayList();
			NodeList elements = document.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Node node = elements.item(i);
				if (node instanceof Element && ((Element) node).hasAttribute(FTL_CONTENT_NODE_ATTRIBUTE)
						&& Strings.isNullOrEmpty(node.getTextContent())) {
					toRemove.add(node);
				}
			}
			if (toRemove.isEmpty())
				break;
			for (Node node : toRemove) {
				node.getParentNode().removeChild(node);
			}
		} while (true);
		// Marker attributes stay on the elements that keep text.
		setContentXmlFromDocument(document);
		return this;
	}

	private void setContentXmlFromDocument(Document document) throws TransformerConfigurationException,
	TransformerException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(document), new StreamResult(byteArrayOutputStream));
		contentXmlData = byteArrayOutputStream.toByteArray();
	}

	private Document getContentXmlAsDocument() throws ParserConfigurationException, SAXException, IOException, Exception
	{
		// Parses the cached content.xml with the shared builder, loading it from the zip on first
		// use.
		return documentBuilder.parse(new ByteArrayInputStream(getContentXmlData()));
	}

	// external entities and DTDs of the parsed documents are never loaded
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}
}
