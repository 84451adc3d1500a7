/*
 * Runs EWSSendMail against a local ExchangeStub, which writes each mail it is sent into a
 * temporary mailbox folder, and checks the numbered folders that are left behind. Before each test
 * the stub starts and the ews.url system property is set to the stub's endpoint. After each test
 * the stub is stopped.
 */
package com.garnodex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.ExchangeStub;

public class EWSSendMailTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer exchange;
	private File mailbox;

	@Before
	public void startExchange() throws Exception {
		mailbox = tmp.newFolder("mailbox");
		// Port 0 lets the system choose a free port, which the next line reads back into the URL.
		exchange = ExchangeStub.start(0, mailbox);
		System.setProperty("ews.url", "http://127.0.0.1:" + exchange.getAddress().getPort() + "/ews/Exchange.asmx");
	}

	@After
	public void stopExchange() {
		exchange.stop(0);
	}

	private File write(String name, byte[] content) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * Paths are relative to the mailbox. The stub numbers its folders 1, 2 and so on in delivery
	 * order, so "1/message.txt" is the first mail delivered during the test.
	 */
	private String delivered(String path) throws Exception {
		return new String(Files.readAllBytes(new File(mailbox, path).toPath()), "UTF-8");
	}

	/**
	 * One call to main is expected to leave two deliveries. Folder 1 holds the mail built from the
	 * arguments. Folder 2 holds a second mail with a fixed recipient, subject and body.
	 */
	@Test
	public void mainSendsTheMailThenTheFixedOne() throws Exception {
		File body = write("body.txt", "你好，周报".getBytes("UTF-8"));
		File a = write("a.txt", "first".getBytes("UTF-8"));
		// The bytes 0 and 0xff are not valid UTF-8 text, so comparing raw bytes shows that the
		// binary attachment arrives unchanged.
		File b = write("b.bin", new byte[] { 0, (byte) 0xff, 7 });
		EWSSendMail.main(new String[] { "-t", "a@x.example,b@x.example", "-s", "周报", "-c", body.getPath(), "-e", "UTF-8",
				"-f", a.getPath() + "," + b.getPath() });
		assertEquals("To: a@x.example, b@x.example\nSubject: 周报\n\n你好，周报", delivered("1/message.txt"));
		assertEquals("first", delivered("1/a.txt"));
		assertArrayEquals(new byte[] { 0, (byte) 0xff, 7 }, Files.readAllBytes(new File(mailbox, "1/b.bin").toPath()));
		assertEquals("To: recipient@mail.example\nSubject: 五级机构产能周报\n\nasdsadasd", delivered("2/message.txt"));
	}

	@Test
	public void mainWithoutSubjectSendsNothing() throws Exception {
		// With no -s subject nothing reaches the stub, so the mailbox folder stays empty.
		EWSSendMail.main(new String[] { "-t", "a@x.example" });
		assertEquals(0, mailbox.list().length);
	}

	@Test
	public void sendMailDeliversBodyAndAttachment() throws Exception {
		File report = write("report.csv", "1,2".getBytes("UTF-8"));
		EWSSendMail.sendMail("c@x.example", "Report", report.getPath(), "see attached", "");
		assertEquals("To: c@x.example\nSubject: Report\n\nsee attached", delivered("1/message.txt"));
		assertEquals("1,2", delivered("1/report.csv"));
	}

	@Test
	public void readToStringDefaultsToGB18030AndFailsOnUnknownEncoding() throws Exception {
		File file = write("gb.txt", "五级机构".getBytes("GB18030"));
		// A null encoding decodes the GB18030 bytes correctly. An unknown charset name yields null
		// rather than an exception.
		assertEquals("五级机构", EWSSendMail.readToString(file.getPath(), null));
		assertNull(EWSSendMail.readToString(file.getPath(), "x-no-such-encoding"));
	}

	@Test
	public void getfilenameKeepsTheLastPart() {
		assertEquals("a.pdf", EWSSendMail.getfilename("dir" + File.separator + "a.pdf"));
	}

	@Test
	public void usageNamesTheCommand() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is captured as UTF-8 and put back in finally, so output from later tests goes
		// to the real console again.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			EWSSendMail.usage("ewssend");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString("UTF-8").contains("ewssend [subject] [address]  [filepath]"));
	}
}
