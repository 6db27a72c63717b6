/*
 * Serializable holder for a client's id, number, title, room and seat.
 */
package com.brilemex.paperless.model;

import java.io.Serializable;

public class Client implements Serializable {
	public String clientId;
	public String clientNum;
	public String clientTitle;
	public String roomId;
	public String roomName;
	public String seatName;
	public String seat_id;
}
