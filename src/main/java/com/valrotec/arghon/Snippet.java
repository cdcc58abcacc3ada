/*
 * Entry point whose main method does nothing.
 */
package com.valrotec.arghon;

public class Snippet {

	public static void main(String[] args) {
	}

}
