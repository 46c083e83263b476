/*
 * Stand-in for the Oracle database server, which doesn't run here: a java.sql.Driver for jdbc:oracle: URLs
 * that hands the connection on to an in-memory H2 database in Oracle mode, named after the SID or service
 * name at the URL's end and kept for the life of the JVM. Like the wrappers it registers itself when its
 * class is loaded (Class.forName or -Djdbc.drivers); it has no services file, so it never joins by itself.
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleServerStandIn implements Driver {
	private static final String ORACLE_PREFIX = "jdbc:oracle:";

	static {
		try {
			DriverManager.registerDriver(new OracleServerStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String database = url.substring(Math.max(url.lastIndexOf(':'), url.lastIndexOf('/')) + 1);
		return DriverManager.getConnection("jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
				info.getProperty("user"), info.getProperty("password"));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(ORACLE_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getLogger(OracleServerStandIn.class.getName());
	}
}
