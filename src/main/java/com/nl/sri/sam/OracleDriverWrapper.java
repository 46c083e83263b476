/*
 * Registers a JDBC driver with DriverManager that accepts URLs starting with jdbc:sam-oracle:. It
 * passes the supplied user and password properties to an ISaInfoQueryer as lookup inputs. It then
 * opens an Oracle connection with the database user name and password that the lookup returns.
 * Loading the class runs the static block, which loads the Oracle driver and registers one
 * instance of this wrapper. connect then rewrites the URL to jdbc:oracle: and hands it back to
 * DriverManager, where the Oracle driver answers it.
 */
package com.nl.sri.sam;

import com.newland.sri.ccp.publicmodule.dbsupportapi.ISaInfoQueryer;
import com.nl.sri.sam.service.impl.SaInfoQueryer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleDriver;

public class OracleDriverWrapper implements Driver {
	private static String URL_PREFIX = "jdbc:sam-oracle:";
	private static Logger LOG=Logger.getLogger(OracleDriverWrapper.class.getName());
	
	private static OracleDriverWrapper instance = null;
	
	static {
		try {
			if (instance == null) {
				//为了Oracle驱动注册到driver队列里面去
				new OracleDriver();
				instance = new OracleDriverWrapper();
				// Registering the instance is what makes DriverManager offer URLs to connect;
				// without it the jdbc:sam-oracle: prefix is never recognised.
				DriverManager.registerDriver(instance);
				System.out.println("sam oracle driver wrapper register success.");
			}
		} catch (RuntimeException e) {
			// Registration errors are only printed, so the class still loads even when the wrapper
			// was not registered.
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Connection connect(String url, Properties info) {
		try {
			// DriverManager offers each URL to every registered driver, and a null result, here
			// and in the else branch, tells it this driver does not handle the URL.
			if (url == null) {
				return null;
			}
			
			if (url.startsWith(URL_PREFIX)) {
				Object userinfo = info.get("user");
				Object usernameinfo = info.get("username");
				Object password = info.get("password");
				
				String szPath = "";
				String passwd = "";
				
				/*
				 * 使用password文件路径作为szPath
				 * 使用消息内容作为szId
				 */
				if (userinfo != null) {
					// When both user and username are set, user is the one used as the lookup
					// path; when neither is set the path stays the empty string.
					szPath = userinfo.toString();
				} else if (usernameinfo != null) {
					szPath = usernameinfo.toString();
				}
				
				if (password != null) {
					passwd = password.toString();
				}
				
				ISaInfoQueryer szInfoQueryer = new SaInfoQueryer();
				
				StringBuffer out_szUserName = new StringBuffer();
				StringBuffer out_szUserPWD = new StringBuffer();
				
				LOG.info(new StringBuilder("pre openAndQuery szPath: ").append(szPath).append(" szId=").append(passwd).toString());
				int nRes = 0;
				
				// The two StringBuffers are output parameters that the queryer fills. Any nonzero
				// return code counts as failure and ends connect with an exception carrying that
				// code.
				if ((nRes = szInfoQueryer.openAndQuery(szPath, passwd, out_szUserName, out_szUserPWD)) != 0) {
					LOG.log(Level.WARNING, new StringBuilder("SaInfoQueryer openAndQueryByName failed nRes:").append(nRes).toString());
					throw new RuntimeException(new StringBuilder("Sam query failed, errno:").append(nRes).toString()) ;
				}
			
				// 用户名只取@之前的部分
				Properties properties = new Properties(info);
				String properUserName = out_szUserName.toString() ;
				// For example, a returned name scott@orcl is cut at its first @ to scott, while a
				// name without @ is used whole.
				if (properUserName.contains("@")) {
					properUserName = properUserName.substring(0, properUserName.indexOf("@")) ;
				}
				
				// Only the keys the caller supplied are replaced. info only serves as defaults of
				// the new Properties, so the caller's object is not modified.
				if (userinfo != null) {
					properties.put("user", properUserName);
				}
				
				if (usernameinfo != null) {
					properties.put("username", properUserName);
				}
				
				// The password key is always set, even when the caller gave none and the buffer
				// came back empty.
				properties.put("password", out_szUserPWD.toString());
				
				// For example, jdbc:sam-oracle:thin:@db:1521/svc becomes
				// jdbc:oracle:thin:@db:1521/svc, which no longer matches URL_PREFIX. The nested
				// DriverManager call therefore gets null from this driver and is served by the
				// Oracle driver.
				String oracleURL = url.replace(URL_PREFIX, "jdbc:oracle:");
				return DriverManager.getConnection(oracleURL, properties);
			} else {
				return null;
			}
		} catch (Throwable t) {
			// Every failure, including a checked SQLException from getConnection, leaves connect
			// as the original throwable, not wrapped.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * jdbc url前缀
	 * 
	 * @return url以sam前缀开头时返回true
	 */
	@Override
	public boolean acceptsURL(String url) {
		// Uses the same prefix test as connect, so both methods agree on which URLs this driver
		// serves.
		return url.startsWith(URL_PREFIX);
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
		return true;
	}
	
	@Override
	public Logger getParentLogger() {
		return null;
	}
	
	/**
	 * The cast to T is erased at runtime, so any Throwable, checked ones included, is rethrown
	 * unchanged from a method declaring no checked exception. The RuntimeException return type
	 * lets callers write throw sneakyThrow(t), so the compiler sees that path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
