/*
 * Row of t_white_board that links a whiteboard's name and path to a uid and meeting id.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_white_board")
public class WhiteBoard {
	
	@DBAnnotation("uid")
	public String uid;
	
	@DBAnnotation("name")
	public String name;
	
	@DBAnnotation("meetingId")
	public String meetingId;
	
	@DBAnnotation("path")
	public String path;
}
