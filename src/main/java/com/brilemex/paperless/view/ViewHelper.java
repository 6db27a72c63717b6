/*
 * Declares an empty class with no fields or methods.
 */
package com.brilemex.paperless.view;

public class ViewHelper {
}
