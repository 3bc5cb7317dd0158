/*
 * Marker type for material media items; it declares no methods.
 */
package com.selrato.tenmate.fusionpictures.data;

public interface MaterialMediaItem {
}
