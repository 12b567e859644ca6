/*
 * Declares an empty main method that does nothing when run.
 */
package mywx.data;

public class Snippet {

	public static void main(String[] args) {
	}

}
