/*
 * Declares an empty class with no fields or methods.
 */
package com.ixvodor.mp3;

public class Mp3 {

}
