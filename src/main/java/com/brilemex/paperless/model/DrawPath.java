/*
 * Pairs an Android Path with the Paint used to draw it.
 */
package com.brilemex.paperless.model;

import android.graphics.Paint;
import android.graphics.Path;

public class DrawPath {
	
	
	public Path path;
	
	public Paint paint;
	
    
}
