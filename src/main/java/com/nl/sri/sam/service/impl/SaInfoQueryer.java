/*
 * Reads an encrypted credential file, decrypts it in two layers and indexes each record by data id
 * and by data name, so callers can look up a user name and password. open reads the whole file and
 * hands the bytes to parseContent, which fills the per-instance maps that query and queryByName
 * read later. A successful open must therefore come before either lookup. The openAndQuery methods
 * chain both steps and, on success, write one access-log line per process and name, deduplicated
 * through a static map shared by all instances. Helpers resolve the file path from a URL or an
 * environment setting.
 */
package com.nl.sri.sam.service.impl;

import com.newland.sri.ccp.logmgr.Log;
import com.newland.sri.ccp.logmgr.LogFactory;
import com.newland.sri.ccp.logmgr.util.ErrorStack;
import com.newland.sri.ccp.publicmodule.dbsupportapi.ISaInfoQueryer;
import com.nl.sri.sam.a.SamUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SAM客户端密钥托管版实现类。
 */
public class SaInfoQueryer implements ISaInfoQueryer {
	/** 日志记录器  */
	private static final Log LOG = LogFactory.getLogger(SaInfoQueryer.class);
	/** 解密密钥 */
	private byte[] key = {0, 0, 0, 0, 0, 0, 0, 0};
	/** 以dataName为键的信息表 */
	private HashMap nameMap;
	/** 以dataid为键的信息表，数组第一个是dataid，第二个是dataName，第三个是userName，第四个是password */
	private HashMap idMap;
	/** 读取加密数据的输入流  */
	private FileInputStream inputStream;
	/** 已记录的访问日志，键为进程号与访问名的组合 */
	private static ConcurrentHashMap accessRecords = new ConcurrentHashMap();
	
	public SaInfoQueryer() {
		super();
	}

	public void loadLibrary(String libPath) {
	}

	/**
	 * <p>Method Description: 读取并解析加密信息文件</p>
	 */
	public int open(String eSaFilePath) {
		try {
			File saFile = new File(eSaFilePath);
			inputStream = new FileInputStream(saFile);
			// available() is taken as the whole file size, and a single read must fill the buffer
			// or -1 is returned.
			int len = inputStream.available();
			byte[] contentB = new byte[len];
			int r = inputStream.read(contentB);
			if (r != len) {
				return -1;
			}
			return parseContent(contentB);
		} catch (Exception ex) {
			LOG.debug("DTL", new String[]{"SaInfoQueryer===Open Encrypted data file failed !"+ErrorStack.getErrorMsg(ex)});
			return -1;
		}
		finally{
			// The stream is closed on every path, success included, because all content is already
			// in memory.
			free();
		}
	}
	
	/**
	 * <p>Method Description: 解析信息文件</p>
	 */
	private int parseContent(byte[] contentB) {
		// The whole file is decrypted first as the outer layer; a null result gives -3.
		byte[] saContent = SamUtil.blowfishDecrypt(contentB);
		if (saContent == null) {
			return -3;
		}
		
		// The first 16 decrypted bytes form a header; bytes 2 to 9 of it become the 8-byte key for
		// the rest of the content.
		byte[] head = SamUtil.desDecrypt(this.key, saContent, 0, 16);
		byte[] bodyKey = new byte[8];
		if (head == null) {
			return -2;
		}
		System.arraycopy(head, 2, bodyKey, 0, 8);
		
		// The maps are replaced only here, so a -4 failure below leaves them empty, while -3 and
		// -2 keep the contents of an earlier open.
		this.nameMap = new HashMap(100);
		this.idMap = new HashMap(100);
		
		byte [] body= SamUtil.desDecrypt(bodyKey, saContent, 16,saContent.length-16);
		if (body == null) {
			  return -4;
			 }
			 String tmp = null;
			 String fields[];
			 // Scans line by line. lend starts four bytes ahead, so an accepted line must be
			 // longer than four characters, and the scan stops at the first CR or LF. Text after
			 // the last line break is never taken as a line.
			 for (int i = 0; i < body.length; i++) {
			  int lend = i + 4;
			  while (lend < body.length) {
			   if (body[lend]!= '\r' && body[lend] != '\n') {
			    lend++;
			   } else {
			    tmp = new String(body, i, lend - i);
			    if (tmp.length() <=4) {
			     LOG.warn("DTL", new String[] {"SaInfoQueryer===illegal line:[" + tmp+"]" });
			     
			    } else {
			     if (tmp.charAt(0) == '"'){
			      tmp = tmp.substring(1);
			     }
			     // Example: tmp "d1"n1"u1"p1 loses its leading quote and splits into [d1, n1, u1,
			     // p1]. A record needs at least three fields, and a later line with the same id or
			     // name overwrites the earlier entry.
			     fields=tmp.split("\"");
			     if(fields.length>2){
					 //以dataName为键
					 nameMap.put(fields[1], fields);
					 //以dataid为键
					 idMap.put(fields[0], fields);
			     }
			    }
			    // Skips the run of CR/LF bytes after the line, and the for loop's increment then
			    // moves i one byte further.
			    i = lend;
			    while (i < body.length - 1) {
			     if (body[i] == '\r' || body[i] == '\n') {
			      i++;
			     } else {
			      break;
			     }
			    }
			    break;
			   }
			  }
			 }
		if (LOG.isInfoEnabled()){
			LOG.info("DTL", new String[]{"SaInfoQueryer===mapWithNameKey:"+nameMap});
			LOG.info("DTL", new String[]{"SaInfoQueryer===mapWithIDKey:"+idMap});
		}
		return 0;
	}

	public void free() {
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * <p>Method Description: 按dataid查询用户名和密码</p>
	 */
	public int query(String dataid, StringBuffer usr, StringBuffer password) {
		// Both buffers are cleared first, so the caller gets empty buffers on -5.
		usr.setLength(0);
		password.setLength(0);
		
		// Needs a prior successful open. Field 2 is the user name and field 3, when present, the
		// password.
		String[] arr = (String[]) this.idMap.get(dataid);
		if (arr == null) {
			return -5;
		}else {
			if (arr[2] == null || arr[2].equals("")) {
				LOG.warn("DTL", new String[]{"SaInfoQueryer===未设置用户名，请确认！"});
			}
			usr.append(arr[2]);
			
			if (arr.length > 3) {
				password.append(arr[3]);
			}
			else {
				LOG.warn("DTL", new String[]{"SaInfoQueryer===未设置密码，请确认！"});
			}
		}
		return 0;
	}
	
	/**
	 * @see ISaInfoQueryer#openAndQuery(String, String, StringBuffer, StringBuffer)
	 */
	@Override
	public int openAndQuery(String eSaFilePath, String dataid, StringBuffer usr, StringBuffer password) {
		// Returns the open error code (-1 to -4) unchanged or the query result, and logs the
		// access only when that result is 0.
		int r = open(eSaFilePath);
		if (r == 0) {
			r = query(dataid, usr, password);
			if(r==0)
			{pnameRecordLog(dataid);}
		}
		return r;
	}

	/**
	 * <p>Method Description: 按dataName查询用户名和密码</p>
	 */
	public int queryByName(String dataName, StringBuffer usr, StringBuffer password) {
		usr.setLength(0);
		password.setLength(0);
		
		// Same lookup as query, but keyed by the second field of each record.
		String[] arr = (String[]) this.nameMap.get(dataName);
		if (arr == null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("DTL",new String[]{"SaInfoQueryer===dataName:" + dataName});
			}
			return -5;
		}
		else {
			
			if (arr[2] == null || arr[2].equals("")) {
				LOG.warn("DTL",new String[]{"SaInfoQueryer===未设置用户名，请确认！"});
			}
			usr.append(arr[2]);
			
			if (arr.length > 3) {
				password.append(arr[3]);
			}
			else {
				LOG.warn("DTL",new String[]{"SaInfoQueryer===未设置密码，请确认！"});
			}
		}
		return 0;
	}
	/**
	 * @see ISaInfoQueryer#openAndQueryByName
	 */
	@Override
	public int openAndQueryByName(String eSaFilePath, String dataName, StringBuffer usr, StringBuffer password) {
		int r = open(eSaFilePath);
		if (r == 0) {
			r = queryByName(dataName, usr, password);
			if(r==0)
			{pnameRecordLog(dataName);}
		}
		return r;
	}
	/** 
	 * <p>Method Description: 密码记录日志</p>
	 */
	public void pnameRecordLog(String pname)
	{
		// Builds one line of the form time;host;ip;pid;name;id. If the local host lookup fails,
		// host and ip are left out and hostName stays unknown for the file name.
		boolean pnameFirst=true;
		String writePath=getEnv("user.env")+File.separator+"accesslog";
		StringBuffer accessRecord=new StringBuffer();
		SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr=sdfd.format(new Date());
		accessRecord.append(sdff.format(new Date()));
		accessRecord.append(";");
		try{
					String hostName="unknown";
					try{
						InetAddress inet = InetAddress.getLocalHost();
						hostName=inet.getHostName();
						accessRecord.append(inet.getHostName());
						accessRecord.append(";");
						accessRecord.append(inet.getHostAddress());
						accessRecord.append(";");
					}catch(Exception e)
					{LOG.warn("DTL", new String[]{"SaInfoQueryer===获取主机信息异常："+e});}
			
					int pid=getProcessId();
					accessRecord.append(String.valueOf(getProcessId()));
					accessRecord.append(";");
					// The system property sam.recognition.id identifies the caller, with a
					// built-in default when it is null or empty.
					String saId=System.getProperty("sam.recognition.id");
					if(SamUtil.isNullOrEmpty(saId))
					{saId="java_sam_1.1.3";}
					accessRecord.append(pname);
					accessRecord.append(";");
					accessRecord.append(saId);
					// Uses pid+name as the key, so each process logs a given name once; the static
					// map tracks this across all instances.
					String tmp=pid+"+"+pname;
					String tmpLine=accessRecord.toString();
					// A linear scan over the keys, equivalent to a key lookup.
					Set<Map.Entry<String, String>> set=accessRecords.entrySet();
					for(Map.Entry<String, String> es:set)
					{
						if(tmp.equals(es.getKey().toString()))
						{
							pnameFirst=false;
							break;
						}
					}
					String accessPath=System.getenv("NLSAM_ACCESS_LOG_PATH");
					if(pnameFirst)
					{
						accessRecords.put(tmp, tmpLine);
						// With NLSAM_ACCESS_LOG_PATH set, the line goes to
						// <path>/<yyyy-MM-dd>.<host>.<pid>. Otherwise it goes to an accesslog
						// folder under user.env, created and opened to all users on first use,
						// with a marker appended to the line.
						if(SamUtil.isNotEmpty(accessPath))
						{
							appendLine(accessPath+"/"+dateStr+'.'+hostName+'.'+pid, true, tmpLine, "GBK");
							return;
						}
						try{
						File f=new File(writePath);
						if(!f.exists()){
							f.mkdirs();
							Runtime.getRuntime().exec("chmod -R 777 "+writePath);
						}
						}catch(Exception e){
							LOG.warn("DTL", new String[]{"SaInfoQueryer===建访问日志路径并赋权异常："+e});
							e.printStackTrace();
						}
						tmpLine+=";主机未建立环境变量";
						appendLine(writePath+"/"+dateStr+'.'+hostName+'.'+pid, true, tmpLine, "GBK");
					}
		}catch(Exception e){
			// Any failure here, including a non-numeric pid or a rethrown write error, is only
			// logged, so the credential lookup result is unaffected.
			LOG.warn("DTL", new String[]{"SaInfoQueryer===收集记录密码账号访问日志异常："+e});
			e.printStackTrace();
		}
	}
	/** 
	 * <p>Method Description: 拼访问日志</p>
	 */
	 private static void appendLine(String path, boolean isAppend, String line, String encoding)throws IOException{
			// Opens the file in append mode with the given encoding and writes the line plus a
			// line separator. Encoding and missing-file errors are printed and swallowed; other IO
			// errors are rethrown as a new IOException.
			File f = null;
			OutputStreamWriter fw = null;
			BufferedWriter bw = null;
			try{
				f = new File(path);
				if(!f.exists()){
				f.createNewFile();
				}
				fw = new OutputStreamWriter(new FileOutputStream(path, true), encoding);
				bw = new BufferedWriter(fw);
				bw.write(line);
				bw.newLine();
				bw.flush();
			}
			catch(UnsupportedEncodingException e){
				e.printStackTrace();
				return;
			}
			catch(FileNotFoundException ex){
				ex.printStackTrace();
				return;
			} 
			catch(IOException e){
				e.printStackTrace();
				throw new IOException("IOException");
			}
			finally{
				// Closing the buffered writer also closes the writer beneath it.
				if(bw!=null){bw.close();}
				if(fw!=null){fw.close();}
			}


	}
	 /** 
	 * <p>Method Description: 获取进程号</p>
	 */
	 private static int getProcessId()
	 {     
	      RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();        
	      // On common JVMs the runtime name has the form pid@host, and the part before @ is parsed
	      // as the pid.
	      return Integer.valueOf(runtime.getName().split("@")[0]);      
	 }
	 /**
	  * <p>Method Description: 根据根路径获得真实SA文件路径</p>
	  */
	 public String getAbsESaPathinfo(String encryptRoot) {
		 String eSainfopath="";
		// With no root given, the path is taken from BOSS_ENCRYPT_ROOT plus ESainfo.txt; a missing
		// value throws.
		if(encryptRoot==null||encryptRoot.isEmpty())
		{
			encryptRoot=getEnv("BOSS_ENCRYPT_ROOT");
			if(encryptRoot==null||encryptRoot.isEmpty())
				throw new IllegalArgumentException("Get eSaPath From ENV,encryptRoot is NULL");
			eSainfopath=encryptRoot+ File.separator+"ESainfo.txt";
			if (LOG.isInfoEnabled()) {
				LOG.info("DTL",new String[]{"SaInfoQueryer===Get eSaPath From ENV,encryptRoot: "+encryptRoot+" eSaPath:"+eSainfopath});
			}
		}
		else
		{
			String startStr = "jdbc:samv3:";
			if(encryptRoot.contains(startStr))
			{
				// Example: jdbc:samv3:/data/ESainfo.txt gives /data/ESainfo.txt.
				eSainfopath=encryptRoot.substring(startStr.length());
				if (LOG.isInfoEnabled()) {
					LOG.info("DTL",new String[]{"SaInfoQueryer===Get eSaPath From URL: "+encryptRoot+" eSaPath:"+eSainfopath});
				}
			}else{
				throw new IllegalArgumentException("Get eSaPath From URL,url需包括前缀字符:"+startStr);
			}
		}
		return eSainfopath;
	}
	/** <p>Method Description:用户环境空间-环境变量</p>    */
	public static String getEnv(String key) {
		// A system property takes priority over the environment variable of the same name, and the
		// result is null if neither is set.
		String tmp=System.getProperty(key);
		if(tmp==null)
		{
			return System.getenv(key);
		}
		return tmp;
	}
}
