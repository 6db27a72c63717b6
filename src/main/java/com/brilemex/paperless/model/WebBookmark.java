/*
 * Row of t_web_bookmark that saves a uid's bookmarked url with its content text and time, keyed by
 * the id from Target.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_web_bookmark")
public class WebBookmark extends Target{
	
	@DBAnnotation("uid")
	public String uid;
	
	@DBAnnotation("time")
	public String time;
	
	@DBAnnotation("content")
	public String content;
	
	@DBAnnotation("url")
	public String url;

}
