/*
 * Drives the two Oracle driver wrappers the way a host program would, connecting by numeric row
 * id, by row name and by a jdbc:samv3: URL that names the password file. On the first two paths
 * the login's user carries the password file path and its password carries the row key. The
 * wrappers hand the resolved Oracle connect strings on to in-memory H2 databases. The failure
 * tests pin the exact RuntimeException messages, and the last test checks which URLs each wrapper
 * claims.
 */
package com.nl.sri.sam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nl.sri.sam.service.impl.SaInfoQueryerTest;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three connect paths as a host program runs them, on the stand-in Oracle server in stubs/. */
public class DriverWrapperTest {
	/**
	 * The same password file SaInfoQueryerTest reads, so the row contents asserted there explain
	 * the users expected here.
	 */
	private static final String ESA_FILE = SaInfoQueryerTest.ESA_FILE;

	/**
	 * Loading each class runs its static registration with DriverManager, which the getDrivers
	 * check in registersAndChoosesItsOwnUrls relies on; OracleServerStandIn maps each jdbc:oracle:
	 * URL to an H2 database named by its final segment, so ORCL1 and ORCL2 are separate databases.
	 */
	@BeforeClass
	public static void loadDrivers() throws Exception {
		Class.forName("standin.OracleServerStandIn");
		Class.forName("com.nl.sri.sam.OracleDriverWrapper");
		Class.forName("com.nl.sri.sam.OracleDriverWrapperByName");
	}

	private static Properties login(String user, String password) {
		Properties info = new Properties();
		info.put("user", user);
		info.put("password", password);
		return info;
	}

	/**
	 * Binding the passed connection in the try header closes it along with the result set after
	 * the one row is read.
	 */
	private static String databaseUser(Connection connection) throws Exception {
		try (Connection c = connection; ResultSet result = c.createStatement().executeQuery("select user from dual")) {
			result.next();
			return result.getString(1);
		}
	}

	@Test
	public void connectsByDataId() throws Exception {
		// Row 1001 holds user scott@jdbc:oracle:thin:@localhost:1521:ORCL1 with password tiger, so
		// the connection opens as SCOTT.
		Connection c = new OracleDriverWrapper().connect("jdbc:sam-oracle:thin:@localhost:1521:ORCL1", login(ESA_FILE, "1001"));
		assertEquals("SCOTT", databaseUser(c));
	}

	@Test
	public void connectsByDataName() throws Exception {
		Connection c = new OracleDriverWrapperByName().connect("jdbc:sam-oracle:thin:@localhost:1521:ORCL2", login(ESA_FILE, "alice_ds"));
		assertEquals("ALICE", databaseUser(c));
	}

	@Test
	public void connectsByPasswordFileUrl() throws Exception {
		// Only the by-name wrapper accepts jdbc:samv3: URLs, so DriverManager routes this call to
		// it; the file comes from the URL, and the user "any" does not affect the result.
		assertEquals("SCOTT", databaseUser(DriverManager.getConnection("jdbc:samv3:" + ESA_FILE, "any", "scott_ds")));
	}

	@Test
	public void failsOnUnknownRowOrRowWithoutConnectString() {
		String sam = "jdbc:sam-oracle:thin:@localhost:1521:ORCL1";
		assertConnectFails(new OracleDriverWrapper(), sam, "alice_ds", "Sam query failed, errno:-5");
		assertConnectFails(new OracleDriverWrapperByName(), sam, "1001", "Sam query failed, errno:-5");
		assertConnectFails(new OracleDriverWrapperByName(), "jdbc:samv3:" + ESA_FILE, "plain_ds", "Can not find '@' in \"plainuser\"");
	}

	/**
	 * The thrown class must be exactly RuntimeException, not a subclass; fail throws an
	 * AssertionError, which catch (Exception) does not swallow.
	 */
	private static void assertConnectFails(Driver driver, String url, String password, String message) {
		try {
			driver.connect(url, login(ESA_FILE, password));
			fail("connect must fail for " + password);
		} catch (Exception e) {
			assertEquals(RuntimeException.class, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void registersAndChoosesItsOwnUrls() throws Exception {
		List<Driver> drivers = Collections.list(DriverManager.getDrivers());
		assertTrue(drivers.stream().anyMatch(d -> d instanceof OracleDriverWrapper));
		assertTrue(drivers.stream().anyMatch(d -> d instanceof OracleDriverWrapperByName));
		assertTrue(drivers.stream().anyMatch(d -> d instanceof oracle.jdbc.driver.OracleDriver));

		Driver byId = new OracleDriverWrapper();
		Driver byName = new OracleDriverWrapperByName();
		assertTrue(byId.acceptsURL("jdbc:sam-oracle:thin:@localhost:1521:ORCL1"));
		assertFalse(byId.acceptsURL("jdbc:samv3:" + ESA_FILE));
		assertTrue(byName.acceptsURL("jdbc:sam-oracle:thin:@localhost:1521:ORCL1"));
		assertTrue(byName.acceptsURL("jdbc:samv3:" + ESA_FILE));
		String oracle = "jdbc:oracle:thin:@localhost:1521:ORCL1";
		assertFalse(byId.acceptsURL(oracle));
		assertFalse(byName.acceptsURL(oracle));
		// Per the Driver contract, connect returns null for a URL the driver does not accept,
		// which lets DriverManager try the next driver.
		assertNull(byId.connect(oracle, login(ESA_FILE, "1001")));
		assertNull(byName.connect(oracle, login(ESA_FILE, "scott_ds")));
	}
}
