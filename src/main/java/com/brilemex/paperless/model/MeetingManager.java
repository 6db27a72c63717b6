/*
 * Meeting row mapped to t_meeting, the same table as MeetingContext. It holds name, detail, time,
 * room, status, secretary, record, update and participants fields, and takes its id from Target.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_meeting")
public class MeetingManager extends Target {

	 
	

	@DBAnnotation("name")
	public String name;
	
	@DBAnnotation("detail")
	public String detail;
	
	@DBAnnotation("time")
	public String time;
	
	@DBAnnotation("meeting_room")
	public String meeting_room;
	@DBAnnotation("room_name")
	public String room_name;
	
	@DBAnnotation("meeting_status")
	public String meeting_status;
	
	@DBAnnotation("meeting_secretary")
	public String meeting_secretary;
	
	@DBAnnotation("meeting_record")
	public String meeting_record;
	
	@DBAnnotation("meeting_update")
	public String meeting_update;
	
	@DBAnnotation("participants")
	public String participants;
	
}
