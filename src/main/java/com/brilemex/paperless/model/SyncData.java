/*
 * View state shared for a file: page, center point, scale, offset and zoom, all kept as strings,
 * plus file, screen and compere ids.
 */
package com.brilemex.paperless.model;

public class SyncData {
	
	
	public String compereid;
	public String userName;
	public String screenId;
	public String pagenum;
	public String centralpoint_x;
	public String centralpoint_y;
	public String scaleX;
	public String scaleY;
	public String offsetX;
	public String offsetY;
	public String zoom;
	public String fileName;
	public String fileType;
	public String fileId;

}
