package com.selrato.tenmate.fusionpictures.util;

/**
 * Declares no fields or methods, so instances carry no state or behavior.
 */
public class SimpleImageProc {}
