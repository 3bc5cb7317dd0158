/*
 * Hands out texture and buffer ids from one counter shared by both kinds instead of asking GL, and
 * passes deletions of textures, buffers and framebuffers straight to the given GL object. Every
 * method locks the class, so callers on different threads never get the same id from the counter.
 */
package com.selrato.glview.gl;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GLId {
	/**
	 * Starting at 1 keeps 0 out of the ids handed out.
	 */
	static int nextId = 1;

	// Hands out ids from a local counter instead of asking GL for them
	public static synchronized void glGenTextures(int n, int[] textures,
			int offset) {
		// Fills back to front: with n=2, offset=0 and nextId=5, textures[1]=5 and textures[0]=6.
		while (n-- > 0)
			textures[offset + n] = nextId++;
	}

	public static synchronized void glGenBuffers(int n, int[] buffers,
			int offset) {
		while (n-- > 0)
			buffers[offset + n] = nextId++;
	}

	/**
	 * Deleting does not return ids to the counter, so they are never reused.
	 */
	public static synchronized void glDeleteTextures(GL11 gl, int n,
			int[] textures, int offset) {
		gl.glDeleteTextures(n, textures, offset);
	}

	public static synchronized void glDeleteBuffers(GL11 gl, int n,
			int[] buffers, int offset) {
		gl.glDeleteBuffers(n, buffers, offset);
	}

	public static synchronized void glDeleteFramebuffers(GL11ExtensionPack gl,
			int n, int[] framebuffers, int offset) {
		gl.glDeleteFramebuffersOES(n, framebuffers, offset);
	}

}
