/*
 * Holds a meeting notice's text and its creation time.
 */
package com.brilemex.paperless.model;

public class MeetingNotice {
	
	
	public String noticeContent;
	public String creatTime;
}
