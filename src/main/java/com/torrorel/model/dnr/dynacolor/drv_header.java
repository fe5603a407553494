/*
 * Declares an empty class with no fields or methods.
 */
package com.torrorel.model.dnr.dynacolor;

public class drv_header {
}
