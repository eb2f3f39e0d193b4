/*
 * Declares a single callback, sendData, taking nothing and returning nothing.
 */
package net.beldalia.test;

interface communicate {

	void sendData();

}
