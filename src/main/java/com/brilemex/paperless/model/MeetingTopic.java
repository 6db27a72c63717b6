/*
 * Topic row in t_topic with an int order, a title and its meeting id; docs starts as an empty
 * array and carries no DBAnnotation.
 */
package com.brilemex.paperless.model;

@DBAnnotation("t_topic")
public class MeetingTopic extends Target{
	
	@DBAnnotation("topic_order")
	public int topic_order;
	
	@DBAnnotation("title")
	public String title;
	
	@DBAnnotation("meeting_id")
	public String meetingId;
	
	@DBAnnotation("topic_access_did")
	public String topicAccessDid;
	
	@DBAnnotation("topic_process")
	public String topicProcess;
	
	public MeetingDoc[] docs = new MeetingDoc[0];

}
