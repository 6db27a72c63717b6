/*
 * Text item placed at x, y for a whiteboard file. It is stored in white_board_text with an int
 * _id, a type and the file name.
 */
package com.brilemex.paperless.model;

@DBAnnotation("white_board_text")
public class WhiteBoardText extends Target{
	
	@DBAnnotation("_id")
	public int id;


	@DBAnnotation("txt")
	public String txt;
	@DBAnnotation("x")
	public float x;
	@DBAnnotation("y")
	public float y;
	@DBAnnotation("type")
	public int type;

	@DBAnnotation("fileName")
	public String fileName;
}
