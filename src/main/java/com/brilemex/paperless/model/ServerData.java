/*
 * Holds one server message's content, time, status with its text, and a user id and name.
 */
package com.brilemex.paperless.model;

public class ServerData {
	public String content;
	public String time;
	public String status;
	public String statusText;
	public String uid;
	public String userName;
}
