/*
 * Tests SaInfoQueryer's lookups in the ESainfo.txt password file, by row id and by row name. Each
 * lookup fills the user and password buffers and returns 0, or returns -5 for an unknown key and
 * -1 for a missing file. Further tests check the access log written under the user.env directory,
 * and how a jdbc:samv3: string or the BOSS_ENCRYPT_ROOT property becomes the file path. Tests that
 * change system properties restore them in finally blocks.
 */
package com.nl.sri.sam.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaInfoQueryerTest {
	/** The test password file, made by src/test/resources/make-ESainfo.sh. */
	public static final String ESA_FILE = SaInfoQueryerTest.class.getResource("/ESainfo.txt").getPath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reused across lookups in a test; the second lookup's expected values show that each query
	 * replaces the buffers' contents rather than appending to them.
	 */
	private final StringBuffer user = new StringBuffer();
	private final StringBuffer password = new StringBuffer();

	@Test
	public void readsRowsByIdAndByName() {
		SaInfoQueryer queryer = new SaInfoQueryer();
		assertEquals(0, queryer.openAndQuery(ESA_FILE, "1001", user, password));
		assertEquals("scott@jdbc:oracle:thin:@localhost:1521:ORCL1", user.toString());
		assertEquals("tiger", password.toString());

		assertEquals(0, queryer.openAndQueryByName(ESA_FILE, "plain_ds", user, password));
		assertEquals("plainuser", user.toString());
		assertEquals("secret", password.toString());
	}

	@Test
	public void failsOnUnknownRowAndMissingFile() {
		SaInfoQueryer queryer = new SaInfoQueryer();
		assertEquals(-5, queryer.openAndQuery(ESA_FILE, "alice_ds", user, password));
		assertEquals(-5, queryer.openAndQueryByName(ESA_FILE, "1002", user, password));
		assertEquals(-1, queryer.openAndQuery(ESA_FILE + ".missing", "1001", user, password));
	}

	@Test
	public void writesOneAccessLogLinePerProcessAndName() throws Exception {
		// Runs only while NLSAM_ACCESS_LOG_PATH is unset, the case in which the log is expected
		// under user.env/accesslog.
		Assume.assumeTrue(System.getenv("NLSAM_ACCESS_LOG_PATH") == null);
		String saved = System.getProperty("user.env");
		System.setProperty("user.env", tmp.getRoot().getPath());
		try {
			// Two separate instances query the same id, yet the checks below expect one file
			// holding one line, so repeat accesses to the same name from one process are logged
			// once.
			assertEquals(0, new SaInfoQueryer().openAndQuery(ESA_FILE, "1003", user, password));
			assertEquals(0, new SaInfoQueryer().openAndQuery(ESA_FILE, "1003", user, password));
		} finally {
			if (saved == null) {
				System.clearProperty("user.env");
			} else {
				System.setProperty("user.env", saved);
			}
		}
		File[] logs = new File(tmp.getRoot(), "accesslog").listFiles();
		assertEquals(1, logs.length);
		// The runtime name has the form pid@host, so the part before '@' is the process id; the
		// file is named date.….pid.
		String pid = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		assertTrue(logs[0].getName(), logs[0].getName().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "."));
		assertTrue(logs[0].getName(), logs[0].getName().endsWith("." + pid));
		// Read as GBK; the line must end with the pid, the row id, the version tag and the fixed
		// text shown.
		List<String> lines = Files.readAllLines(logs[0].toPath(), Charset.forName("GBK"));
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).endsWith(";" + pid + ";1003;java_sam_1.1.3;主机未建立环境变量"));
	}

	@Test
	public void resolvesPasswordFilePath() {
		SaInfoQueryer queryer = new SaInfoQueryer();
		assertEquals("/enc/ESainfo.txt", queryer.getAbsESaPathinfo("jdbc:samv3:/enc/ESainfo.txt"));

		System.setProperty("BOSS_ENCRYPT_ROOT", "/boss/root");
		try {
			// An empty argument falls back to BOSS_ENCRYPT_ROOT, the platform separator and
			// ESainfo.txt.
			assertEquals("/boss/root" + File.separator + "ESainfo.txt", queryer.getAbsESaPathinfo(""));
		} finally {
			System.clearProperty("BOSS_ENCRYPT_ROOT");
		}

		// A path without the jdbc:samv3: prefix is refused with IllegalArgumentException.
		try {
			queryer.getAbsESaPathinfo("/enc/ESainfo.txt");
			fail("a path without jdbc:samv3: must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
