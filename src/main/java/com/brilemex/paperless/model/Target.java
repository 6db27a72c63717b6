/*
 * Base for mapped records that gives each subclass a string id stored in the id column.
 */
package com.brilemex.paperless.model;

public class Target {
	@DBAnnotation("id")
	public String id;

}
