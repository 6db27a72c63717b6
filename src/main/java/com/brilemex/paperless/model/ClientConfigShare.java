/*
 * Process-wide configuration store. Static JSONObject maps are filled by name/value setters and
 * read back through getters. The getters return the shared objects themselves, so every caller
 * sees and can change the same entries.
 */
package com.brilemex.paperless.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfigShare {
	
	public static JSONObject loginConfig=new JSONObject();
	public static JSONObject mainConfig=new JSONObject();
	private static JSONObject readConfig=new JSONObject();
	private static JSONObject appConfig = new JSONObject();
	
	public static void setLoginConfig(String name,String value){
		// A JSONException from put is only printed as a stack trace, and the caller gets no error
		// back.
		try {
			loginConfig.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject getLoginConfig(){
		// Returns the shared instance itself, so edits made through it change the store for all
		// callers.
		return loginConfig;
	}
	
	public static void setMainConfig(String name,String value){
		try {
			mainConfig.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject getMainConfig(){
		return mainConfig;
	}
	
	public static void setAppConfig(String name,String value){
		try {
			mainConfig.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject getAppConfig(){
		return mainConfig;
	}
}
