/*
 * Stand-in for the maker's platform interface (not served anywhere): only the two members the drivers call.
 */
package com.newland.sri.ccp.publicmodule.dbsupportapi;

public interface ISaInfoQueryer {
	int openAndQuery(String eSaFilePath, String dataid, StringBuffer usr, StringBuffer password);

	int openAndQueryByName(String eSaFilePath, String dataName, StringBuffer usr, StringBuffer password);
}
