/*
 * Starts one headless LibreOffice for the whole class, with a temporary profile, and waits until
 * its socket on port 8100 accepts connections. Rendered templates are then converted to doc and
 * pdf through it. The process is stopped and the profile deleted once all tests have run.
 */
package it.wego.dynodtpp;

import static it.wego.dynodtpp.DynamicOdtUtilsTest.odt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Conversions through a LibreOffice started headless on 127.0.0.1:8100, with its own profile.
 */
public class OfficeServerTest
{
	/**
	 * Compared with the first four bytes of each file expected to be in doc format.
	 */
	private static final byte[] DOC_MAGIC = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 };
	private static File profile;
	private static Process office;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startOffice() throws Exception
	{
		profile = Files.createTempDirectory("dynodtpp-office").toFile();
		// The UserInstallation setting points the instance at the throwaway profile directory.
		// Output and errors go to soffice.log inside that profile.
		office = new ProcessBuilder("soffice", "--headless", "--norestore", "-env:UserInstallation="
				+ profile.toURI(), "--accept=socket,host=127.0.0.1,port=8100;urp;").redirectErrorStream(true)
				.redirectOutput(new File(profile, "soffice.log")).start();
		// Polls up to 601 times, 100 ms apart, which is about 60 seconds. The last connection
		// error is rethrown if the port never opens.
		for (int i = 0; ; i++)
		{
			try
			{
				new Socket("127.0.0.1", 8100).close();
				return;
			} catch (Exception e)
			{
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopOffice() throws Exception
	{
		// Waiting for exit before deleting the profile keeps the process from still writing into
		// it.
		office.destroy();
		office.waitFor();
		FileUtils.deleteQuietly(profile);
	}

	@Test
	public void testGenerate() throws Exception
	{
		File source = folder.newFile();
		File dest = folder.newFile();
		// No data is supplied, so data.name[0] is missing and the default renders Hello none.
		FileUtils.writeByteArrayToFile(source, odt("<text:p>Hello ${data.na<text:span>me</text:span>[0]!\"none\"}</text:p>"));
		// The host goes in a system property because Main receives only the mode and the two
		// paths.
		System.setProperty(DynamicOdtUtils.OPENOFFICE_HOST_PARAM, "127.0.0.1");
		Main.main(new String[] { "generate", source.getPath(), dest.getPath() });
		byte[] doc = FileUtils.readFileToByteArray(dest);
		assertArrayEquals(DOC_MAGIC, Arrays.copyOf(doc, 4));
		// The test decodes the whole doc file as UTF-16LE and expects the rendered text to appear
		// in it.
		assertTrue(new String(doc, "UTF-16LE").contains("Hello none"));
	}

	@Test
	public void testConvertResult() throws Exception
	{
		DynamicOdtUtils utils = DynamicOdtUtils.newInstance().withTemplate(odt("<text:p>${data.name}</text:p>"))
				.withDataXml("<data><name>Ann</name></data>").withConfig(ImmutableMap.of(
						DynamicOdtUtils.OPENOFFICE_HOST_PARAM, "127.0.0.1", DynamicOdtUtils.OPENOFFICE_PORT_PARAM, 8100));
		assertTrue(new String(utils.getConvertedResultData(DynamicOdtUtils.DOCUMENT_FORMAT_PDF), "ISO-8859-1")
				.startsWith("%PDF"));
		// Converting to PDF does not change the response format, which stays odt until a default
		// output format is configured.
		assertEquals("odt", utils.getResponseDocumentFormat().getFileExtension());
		// withConfig is called again on the same instance. After doc is set as the output format,
		// getResult returns a doc file and the response MIME type becomes application/msword.
		utils.withConfig(ImmutableMap.of(DynamicOdtUtils.DEFAULT_OUTPUT_FORMAT_PARAM, "doc"));
		assertArrayEquals(DOC_MAGIC, Arrays.copyOf(utils.getResult(), 4));
		assertEquals("application/msword", utils.getResponseDocumentFormat().getMimeType());
	}
}
