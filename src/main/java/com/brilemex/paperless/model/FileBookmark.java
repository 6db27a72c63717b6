/*
 * Row of the t_bookmark table: a bookmark on a page of a file, tied to uid, mid and file id, with
 * a type, content text and time.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_bookmark")
public class FileBookmark {
	
	@DBAnnotation("uid")
	public String uid;
	@DBAnnotation("mid")
	public String mid;
	@DBAnnotation("file_id")
	public String  fileId;
	
	@DBAnnotation("type")
	public String type;
	
	@DBAnnotation("content")
	public String content;
	@DBAnnotation("page")
	public int page;
	@DBAnnotation("time")
	public String time;
}
