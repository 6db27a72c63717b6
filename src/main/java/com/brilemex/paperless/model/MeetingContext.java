/*
 * Meeting row in t_meeting that inherits its id from Target; topics starts as an empty array and
 * carries no DBAnnotation.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_meeting")
public class MeetingContext extends Target {
	
	@DBAnnotation("id")
	public String id;
	
	@DBAnnotation("name")
	public String name;
	
	@DBAnnotation("time")
	public String time;
	
	@DBAnnotation("meeting_status")
	public String meeting_status;
	
	public MeetingManager[] topics = new MeetingManager[0];

}
