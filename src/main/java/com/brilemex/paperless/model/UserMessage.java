/*
 * User name and password pair, set through the constructor.
 */
package com.brilemex.paperless.model;

public class UserMessage {
	public String userName;
	public String userPsd;
	public UserMessage(String userName,String userPsd){
		this.userName = userName;
		this.userPsd = userPsd;
	}
}
