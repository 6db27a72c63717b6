/*
 * One meeting participant: name, uid, department, nickname and sign-in status, time and
 * substitute.
 */
package com.brilemex.paperless.model;

public class MeetingParticipant {
	
	
	public String userName;
	public String uid;
	public String sign_status;
	public String sign_time;
	public String sign_substitute;
	public String dept_name;
	public String nickname;
}
