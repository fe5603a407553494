/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalsalor.media;

public class G726Decoder {
}
