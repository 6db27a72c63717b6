/*
 * Row of the t_server table. id maps to _id, msg to server and userName to user_name; the other
 * fields match their column names.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_server")
public class MeetingServer {
	
	@DBAnnotation("_id")
	public String id;
	
	@DBAnnotation("server")
	public String msg;
	
	@DBAnnotation("uid")
	public String uid;
	
	@DBAnnotation("user_name")
	public String userName;
	
	@DBAnnotation("mid")
	public String mid;
	@DBAnnotation("type")
	public String type;
	
	@DBAnnotation("time")
	public String time;
	
}
