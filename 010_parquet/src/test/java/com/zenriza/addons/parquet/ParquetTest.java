/*
 * Tests the Parquet addon end to end. One test writes a real Parquet file with nested, list and
 * logically typed columns, points a copy of the demo metadata at it, and runs the schema action
 * twice through the launcher. It then checks the fields that end up in the metadata. The other
 * tests cover seeking on a truncated file, rejecting a blank path and the demo wizard copying its
 * sample into a workspace.
 */
package com.zenriza.addons.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.zenriza.addons.parquet.wizard.DemoWizard;
import com.zenriza.host.DesignerLauncher;
import com.zenriza.host.MetadataFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetTest {

	@TempDir
	Path dir;

	/** The demo's metadata (the product catalogue and a file node) pointing at the given Parquet file. */
	private File metadata(String parquetPath) throws Exception {
		// The sample metadata is read from the classpath and rewritten into the temp directory, so
		// the bundled sample itself is never changed.
		String xml = new String(getClass().getResourceAsStream("/samples/Demonstration - Parquet/parquet.xml").readAllBytes(), StandardCharsets.UTF_8);
		File file = dir.resolve("parquet.xml").toFile();
		// A plain text replace, so the sample's Parquet path must appear in the XML exactly as
		// written here.
		Files.writeString(file.toPath(), xml.replace("workspace/Demonstration - Parquet/people.parquet", parquetPath));
		return file;
	}

	@Test
	void reverseMergesTheFieldsOfAParquetFile() throws Exception {
		MessageType schema = MessageTypeParser.parseMessageType("message people { required int64 id; optional binary name (STRING);"
				+ " optional group address { required binary city (STRING); optional int32 zip; }"
				+ " optional group tags (LIST) { repeated group list { optional binary element (STRING); } }"
				+ " required int32 price (DECIMAL(9,2)); required int64 created (TIMESTAMP(MILLIS,true));"
				+ " required fixed_len_byte_array(12) span (INTERVAL); }");
		Path parquet = dir.resolve("people.parquet");
		try (ParquetWriter<org.apache.parquet.example.data.Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(parquet)).withType(schema).build()) {
			// Only the required columns get values. The value 1250 is the unscaled decimal 12.50
			// at scale 2, and span gets 12 zero bytes to fill its fixed length.
			writer.write(new SimpleGroupFactory(schema).newGroup().append("id", 1L).append("price", 1250).append("created", 0L)
					.append("span", org.apache.parquet.io.api.Binary.fromConstantByteArray(new byte[12])));
		}
		File file = metadata(parquet.toString());
		// The action runs twice, and the assertion below still expects each field once, so the
		// second run has to merge into the fields already there.
		for (int i = 0; i < 2; i++) {
			assertEquals(0, DesignerLauncher.launch(file.getPath(), "//schema", "action"));
		}
		MdNode root = MetadataFile.load(file);
		// Fields come out in schema order, with each group's children following it, as
		// name:type:logical type.
		assertEquals("id:Integer 64-bits:,name:Binary:String,address:Group:,city:Binary:String,zip:Integer 32-bits:,"
				+ "tags:Group:List,list:Group:,element:Binary:String,price:Integer 32-bits:Decimal,"
				+ "created:Integer 64-bits:Timestamp with Millisecond precision (UTC),span:Fixed Length Byte Array:Interval",
				String.join(",", root.evaluateMdStringList("//field/concat(@name, ':', @type, ':', @logicalType)")));
		// DECIMAL(9,2) is stored as length 9 and scale 2.
		assertEquals("9 2", root.evaluate("//field[@name='price']/concat(@length, ' ', @scale)"));
	}

	@Test
	void seekPastTheEndOfATruncatedFileFails() throws Exception {
		// The file is only 10 bytes, so seeking to 20 goes past its end.
		Path file = Files.write(dir.resolve("truncated.parquet"), new byte[10]);
		try (ParquetSeekableFileInputStream in = new ParquetSeekableFileInputStream(file.toFile())) {
			// The preemptive timeout turns a seek that never returns into a failure instead of a
			// hung build.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> in.seek(20)));
		}
	}

	@Test
	void reverseRejectsABlankPath() throws Exception {
		// A path of one space must make the action throw.
		File file = metadata(" ");
		assertThrows(ExecuteException.class, () -> DesignerLauncher.launch(file.getPath(), "//schema", "action"));
	}

	@Test
	void demoWizardCopiesTheSample() throws Exception {
		// The workspace property sends the wizard's output to the temp directory, and it is
		// cleared in `finally` so later tests do not see it.
		System.setProperty("designer.workspace", dir.toString());
		try {
			assertEquals(0, DesignerLauncher.launch("new", DemoWizard.class.getName(), "--finish"));
		} finally {
			System.clearProperty("designer.workspace");
		}
		Path project = dir.resolve("Demonstration - Parquet");
		assertTrue(Files.size(project.resolve("people.parquet")) > 0);
		assertTrue(Files.readString(project.resolve("parquet.xml")).contains("com.torrimex.parquet.schema"));
	}
}
