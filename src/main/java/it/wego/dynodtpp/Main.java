/*
 * Command-line driver: reads the file named by the second argument, runs the stage named by the
 * first (preprocess, generate or convert) and writes the resulting bytes to the file named by the
 * third.
 */
package it.wego.dynodtpp;

import com.google.common.base.Objects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * for testing from the command-line
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		try
		{
			Logger logger = LoggerFactory.getLogger(Main.class);
			InputStream in = new FileInputStream(args[1]);
			OutputStream out = new FileOutputStream(args[2]);
			logger.info("reading from {}", in);
			byte[] dataIn = IOUtils.toByteArray(in);
			byte[] dataOut = null;
			if (Objects.equal(args[0], "preprocess"))
			{
				logger.info("processing");
				// Runs only the pre-processing stage, leaving FreeMarker tags unrendered in the
				// output zip.
				dataOut = DynamicOdtUtils.newInstance().withTemplate(dataIn).preProcess().getOdtData();
			} else if (Objects.equal(args[0], "generate"))
			{
				logger.info("generating");
				// Renders the template against an empty "<data>" document before converting, on the office
				// host named by the system property of the same name.
				dataOut = DynamicOdtUtils.newInstance().withTemplate(dataIn).withConfig(
						Collections.singletonMap(DynamicOdtUtils.OPENOFFICE_HOST_PARAM, System.getProperty(
								DynamicOdtUtils.OPENOFFICE_HOST_PARAM, "openoffice.example")))
						.withDataXml("<data></data>".getBytes()).getConvertedResultData(DynamicOdtUtils.DOCUMENT_FORMAT_DOC);
			} else if (Objects.equal(args[0], "convert"))
			{
				logger.info("converting");
				// Rewrites content.xml, translates legacy "[template:...]" syntax, then writes the
				// text back into the zip; nothing is rendered.
				dataOut = DynamicOdtUtils.newInstance().withTemplate(dataIn).preProcessFreemarkerFromContentXmlData()
						.applyLegacyTemplateSyntaxToContentXml().updateContentXmlInZipFile().getOdtData();
			} else
				throw new IllegalArgumentException("unknown mode " + args[0]);
			logger.info("writing result to {}", out);
			IOUtils.write(dataOut, out);
			logger.info("done");
		} catch (Exception e)
		{
			System.err.println("usage : $0 preprocess|generate|convert source_doc dest_doc");
			throw e;
		}
	}
}
