/*
 * Loads a Properties set from a file path or a classpath resource and reads values back trimmed,
 * with a default when a key is absent.
 */
package com.elmerio.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class LoadProperties {

	private Properties prop = null;
	
	public LoadProperties(String filePath) throws Exception{
		prop = new Properties();
		InputStream is = new FileInputStream(filePath);
		if(is==null) {
			throw new McashException("설정파일을 찾을 수 없습니다 : " + filePath);
		}	
		try {
			prop.load(is);
		} finally {
			is.close();
		}
	}
	
	public LoadProperties(String classPath, String propName) throws Exception {
		this.prop = new Properties();
		// The path is absolute from the classpath root, e.g. "com/elmerio/resource" and
		// "Mcash.prop" give "/com/elmerio/resource/Mcash.prop".
		InputStream is = LoadProperties.class.getResourceAsStream("/" + classPath + "/" + propName);
		if(is==null) {
			throw new McashException("설정파일을 찾을 수 없습니다 : /" + classPath + "/" + propName);
		}	
		try {
			prop.load(is);
		} finally {
			is.close();
		}
	}
	
	public LoadProperties() throws Exception{
		this("com/elmerio/resource", "Mcash.prop");
	}
	
	public String getString(String key){
		return prop.getProperty(key, "").trim();
	}
	public int getInt(String key){
		String value = prop.getProperty(key, "0").trim();
		// An absent key parses as 0, but a key present with an empty or non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(value);
	}
	public String getString(String key, String defVal){
		return prop.getProperty(key, defVal).trim();
	}
	public int getInt(String key, String defVal){
		String value = prop.getProperty(key, defVal).trim();
		return Integer.parseInt(value);
	}
}
