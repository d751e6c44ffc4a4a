/*
 * Runs Main.main in each mode on a template written to a temporary file. It then reads back the
 * content.xml of the output file, or checks that bad arguments throw.
 */
package it.wego.dynodtpp;

import static it.wego.dynodtpp.DynamicOdtUtilsTest.content;
import static it.wego.dynodtpp.DynamicOdtUtilsTest.odt;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs Main on a template holding the given body and returns the content.xml it writes.
	 */
	String run(String mode, String body) throws Exception
	{
		File source = folder.newFile();
		File dest = folder.newFile();
		FileUtils.writeByteArrayToFile(source, odt(body));
		// Arguments are positional: mode, source file, destination file.
		Main.main(new String[] { mode, source.getPath(), dest.getPath() });
		return content(FileUtils.readFileToByteArray(dest));
	}

	@Test
	public void testPreprocess() throws Exception
	{
		String result = run("preprocess", "<text:p>${data.na<text:span>me</text:span>}</text:p><text:p>plain</text:p>");
		// Preprocess joins the split expression and marks its paragraph with an ftlContentNode
		// attribute. The plain paragraph is left unmarked.
		assertTrue(result, result.contains("<text:p ftlContentNode=\"ftlContentNode\">${data.name}<text:span/></text:p>"
				+ "<text:p>plain</text:p>"));
	}

	@Test
	public void testConvert() throws Exception
	{
		// Convert rewrites template:put field=x into ${x[0]!} and template:repeat into a [#list]
		// pair.
		String result = run("convert", "<text:p>[template:put field=data.na<text:span>me</text:span>]</text:p>"
				+ "<text:p>[template:repeat field=data.item]</text:p><text:p>[/template:repeat]</text:p>");
		assertTrue(result, result.contains("<text:p>${data.name[0]!}<text:span></text:span></text:p>"
				+ "<text:p>[#list data.item]</text:p><text:p>[/#list]</text:p>"));
	}

	@Test
	public void testMissingArgument() throws Exception
	{
		try
		{
			// With only the mode given, reading the missing file arguments throws
			// ArrayIndexOutOfBoundsException.
			Main.main(new String[] { "preprocess" });
			fail("ran without files");
		} catch (ArrayIndexOutOfBoundsException e)
		{
		}
		try
		{
			// An unrecognised mode such as render is expected to throw IllegalArgumentException.
			run("render", "<text:p/>");
			fail("ran an unknown mode");
		} catch (IllegalArgumentException e)
		{
		}
	}
}
