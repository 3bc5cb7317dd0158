/*
 * Declares an empty class with no fields or methods.
 */
package com.selrato.tenmate.fusionpictures.util;

public class FpsMeter {}
