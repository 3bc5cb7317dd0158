/*
 * Wraps another output stream so that a second thread can stop a transfer: interrupt sets a
 * volatile flag, and every later write or flush throws InterruptedIOException before reaching the
 * wrapped stream, while close still passes through.
 */
package com.selrato.tenmate.util;

import com.selrato.common.util.MyDebugUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class InterruptableOutputStream extends OutputStream {
	private OutputStream out;
	private volatile boolean interrupted = false;
	public InterruptableOutputStream(OutputStream out) {
		this.out = MyDebugUtils.checkNotNull(out);
	}
	@Override
	public void write(int oneByte) throws IOException {
		if(interrupted) throw new InterruptedIOException();
		out.write(oneByte);
	}
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		int maxLength = offset + length;
		for(int bufCount; offset < maxLength; offset += bufCount){
			if(interrupted) throw new InterruptedIOException();
			// Arrays go out in slices of at most 4096 bytes so the flag is checked between slices;
			// 10000 bytes become writes of 4096, 4096 and 1808.
			bufCount = Math.min(4096, maxLength - offset);
			out.write(buffer, offset, bufCount);
		}
	}
	@Override
	public void close() throws IOException {
		out.close();
	}
	@Override
	public void flush() throws IOException {
		if(interrupted) throw new InterruptedIOException();
		out.flush();
	}
	public void interrupt(){
		interrupted = true;
	}
}
