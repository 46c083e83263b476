/*
 * Registers a second JDBC driver wrapper that serves two URL forms and returns null for any other.
 * For jdbc:sam-oracle: URLs, the user (or username) property is a path and the password property a
 * data source name. That pair is looked up by name through ISaInfoQueryer, and the returned
 * credentials are used on the URL rewritten to jdbc:oracle:. For jdbc:samv3: URLs, the rest of the
 * URL is the path and the password property is the name. The returned user name then carries both
 * the database user and the connection URL, split at its first @. Both branches tag the session
 * with a program id and pass the request back to DriverManager.
 */
package com.nl.sri.sam;

import com.newland.sri.ccp.publicmodule.dbsupportapi.ISaInfoQueryer;
import com.nl.sri.sam.a.SamUtil;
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

public class OracleDriverWrapperByName implements Driver {
	private static String SAM_PREFIX = "jdbc:sam-oracle:";
	private static String SAMV3_PREFIX = "jdbc:samv3:";
	private static Logger LOGGER = Logger.getLogger(OracleDriverWrapperByName.class.getName());

	private static OracleDriverWrapperByName registered = null;

	static {
		try {
			if (registered == null) {
				// 为了Oracle驱动注册到driver队列里面去
				new OracleDriver();
				registered = new OracleDriverWrapperByName();
				DriverManager.registerDriver(registered);
				System.out.println("sam oracle driver wrapper by name register success.");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Connection connect(String url, Properties info) {
		try {
			if (url == null) {
				return null;
			}
			
			// The full input URL is logged before any prefix test, so every URL DriverManager
			// offers to this driver appears in the log.
			LOGGER.info(new StringBuilder("input jdbc url=[").append(url).append("]").toString());
			
			// Same flow as OracleDriverWrapper.connect, except that the lookup is by name through
			// openAndQueryByName.
			if (url.startsWith(SAM_PREFIX)) {
				Object userinfo = info.get("user");
				Object usernameinfo = info.get("username");
				Object password = info.get("password");
				
				String szPath = "";
				String dataSourceName = "";
				
				/*
				 * 使用password文件路径作为szPath
				 * 使用消息内容作为szId
				 */
				if (userinfo != null) {
					// user takes precedence over username when both are present, and the path
					// stays empty when neither is.
					szPath = userinfo.toString();
					LOGGER.info(new StringBuilder("szPath=").append(szPath).toString());
				} else if (usernameinfo != null) {
					szPath = usernameinfo.toString();
					LOGGER.info(new StringBuilder("szPath=").append(szPath).toString());
				}
				
				if (password != null) {
					dataSourceName = password.toString();
					LOGGER.info(new StringBuilder("dataName=").append(dataSourceName).toString());
				}
				
				LOGGER.info(new StringBuilder("java.library.path=").append(System.getProperty("java.library.path")).toString());
				
				ISaInfoQueryer szInfoQueryer = new SaInfoQueryer();
				
				StringBuffer out_szUserName = new StringBuffer();
				StringBuffer out_szUserPWD = new StringBuffer();
				
				LOGGER.info(new StringBuilder("pre openAndQuery szPath: ").append(szPath).toString());
				
				int nRes = 0;
				
				// The buffers are filled by the queryer. A nonzero code is logged and then turned
				// into a RuntimeException that carries the code.
				if ((nRes = szInfoQueryer.openAndQueryByName(szPath, dataSourceName, out_szUserName, out_szUserPWD)) != 0) {
					LOGGER.log(Level.WARNING, new StringBuilder("SaInfoQueryer openAndQueryByName failed nRes:").append(nRes).toString());
					throw new RuntimeException(new StringBuilder("Sam query failed, errno:").append(nRes).toString()) ;
				}
			
				// 用户名只取@之前的部分
				Properties properties = new Properties(info);
				
				LOGGER.info(new StringBuilder("openAndQuery return nRes:").append(nRes).toString());
				
				String properUserName = out_szUserName.toString() ;
				
				// For example, scott@orcl becomes scott, and a name with no @ is kept as it is.
				if (properUserName.contains("@")) {
					properUserName = properUserName.substring(0, properUserName.indexOf("@")) ;
				}
				
				// Only keys present in the caller's properties are overwritten. The caller's
				// Properties remain untouched as defaults of the new object.
				if (userinfo != null) {
					properties.put("user", properUserName);
				}
				
				if (usernameinfo != null) {
					properties.put("username", properUserName);
				}
				
				properties.put("password", out_szUserPWD.toString());
				
				// The full returned user name is logged twice, once as user and once as username,
				// while the password is always masked.
				LOGGER.info(new StringBuilder("parse user:[").append(out_szUserName.toString()).
						append("] password=[").append("******").append("] username=[").
						append(out_szUserName.toString()).append("]").toString());
				
				// The rewritten jdbc:oracle: URL no longer starts with either prefix, so this
				// driver declines it in the nested call and the Oracle driver takes it.
				String oracleURL = url.replace(SAM_PREFIX, "jdbc:oracle:");
				LOGGER.info(new StringBuilder("new parse oracleURL=").append(oracleURL).toString());
				
				// The program id can be set with the sam.recognition.id system property, and a
				// null or empty value falls back to the built-in default.
				String sam_recognition_id = System.getProperty("sam.recognition.id");
				
				if (SamUtil.isNullOrEmpty(sam_recognition_id)) {
					sam_recognition_id = "java_sam_1.1.3";
				}

				// v$session.program is an Oracle connection property that names the client program
				// the session reports to the database.
				properties.put("v$session.program", sam_recognition_id);
				return DriverManager.getConnection(oracleURL, properties);
			} 
			else if (url.startsWith(SAMV3_PREFIX)) {
				LOGGER.info("Connectting Oracle by SAM Password File");
				// For example, jdbc:samv3:conf/pw gives the path conf/pw.
				String pfile = url.substring(SAMV3_PREFIX.length());
				// In this branch the values of user and username are not used. Their presence only
				// decides which keys receive the returned user name.
				Object userinfo = info.get("user");
				Object usernameinfo = info.get("username");
				Object password = info.get("password");
				
				String pname = "";
				
				if (password != null) {
					pname = password.toString();
					LOGGER.info(new StringBuilder("pname=").append(pname).toString());
				}
				
				LOGGER.info(new StringBuilder("java.library.path=").append(System.getProperty("java.library.path")).toString());
				
				ISaInfoQueryer szInfoQueryer = new SaInfoQueryer();
				
				StringBuffer out_szUserName = new StringBuffer();
				StringBuffer out_szUserPWD = new StringBuffer();
				
				LOGGER.info(new StringBuilder("pre openAndQuery szPath: ").append(pfile).toString());
				
				int nRes = 0;
				
				// Here the path comes from the URL, not from a property, and the name comes from
				// the password property, which is empty if absent.
				if ((nRes = szInfoQueryer.openAndQueryByName(pfile, pname, out_szUserName, out_szUserPWD)) != 0) {
					LOGGER.log(Level.WARNING, new StringBuilder("SaInfoQueryer openAndQueryByName failed nRes:").append(nRes).toString());
					throw new RuntimeException(new StringBuilder("Sam query failed, errno:").append(nRes).toString()) ;
				}
				
				// For example, a returned name scott@jdbc:oracle:thin:@db:1521/svc splits at its
				// first @ into user scott and URL jdbc:oracle:thin:@db:1521/svc. Any later @ stays
				// in the URL part.
				int atIndex = out_szUserName.indexOf("@") ;
				
				// A name without @ carries no connection URL, so the connection attempt stops
				// here.
				if (atIndex < 0) {
					String errinfo = new StringBuilder("Can not find '@' in \"").append(out_szUserName).append("\"") .toString() ;
					LOGGER.log(Level.WARNING, errinfo);
					throw new RuntimeException(errinfo) ;
				}
				
				String user = out_szUserName.substring(0, atIndex) ;
				String oraclestr = out_szUserName.substring(atIndex + 1) ;
				
				// The caller's properties become defaults, so settings other than user, username
				// and password still come from info.
				Properties properties = new Properties(info);
				
				if (userinfo != null) {
					properties.put("user", user);
				}
				if (usernameinfo != null) {
					properties.put("username", user);
				}
				properties.put("password", out_szUserPWD.toString());
				
				LOGGER.info(new StringBuilder("parse connstr:[").append(oraclestr).append("] username:[").append(user).append("] password=[").append("******").append("]").toString());
				
				LOGGER.info(new StringBuilder("new parse oracleURL=").append(oraclestr).toString());
				
				String sam_recognition_id = System.getProperty("sam.recognition.id");
				
				if (SamUtil.isNullOrEmpty(sam_recognition_id)) {
					sam_recognition_id = "java_sam_1.1.3";
				}
				properties.put("v$session.program", sam_recognition_id);
				// The URL comes entirely from the lookup result and need not start with
				// jdbc:oracle:. DriverManager gives it to whichever registered driver accepts it.
				return DriverManager.getConnection(oraclestr, properties);
			} else {
				// Plain jdbc:oracle: URLs are expected here, because the rewritten URLs passed to
				// DriverManager.getConnection also come back to this method. Only other URLs are
				// logged as a hint.
				if (!url.startsWith("jdbc:oracle:")) {
					LOGGER.info("jdbc url not contains \"jdbc:sam-oracle:\" or \"jdbc:samv3:\" , please check");
				}
				
				return null;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	} 
	
	/**
	 * jdbc url前缀
	 * 
	 * @return url以sam或samv3前缀开头时返回true
	 */
	@Override
	public boolean acceptsURL(String url) {
		// Accepts exactly the two prefixes that connect handles.
		if (url.startsWith(SAM_PREFIX)) {
			return true ;
		} else if (url.startsWith(SAMV3_PREFIX)) {
			return true ;
		} else {
			return false ;
		}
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
	 * Works as in OracleDriverWrapper: the erased cast rethrows any Throwable unchanged without a
	 * checked-exception declaration.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
