/*
 * Text and styling for a seat display: seat, name and department strings with their colors and
 * sizes, plus a background color.
 */
package com.brilemex.paperless.model;

public class ScreenShowData {
	
	public String seat;
	public String name;
	public String dept;
	public int seatColor;
	public int nameColor;
	public int deptColor;
	public int bgColor;
	
	public float seatSize;
	public float nameSize;
	public float deptSize;
}
