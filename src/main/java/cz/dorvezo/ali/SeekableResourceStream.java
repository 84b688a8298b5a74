package cz.dorvezo.ali;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A raw resource read whole, so that it can be read from any position.
 */
public class SeekableResourceStream extends ByteArrayInputStream {

	private SeekableResourceStream(byte[] data) {
		super(data);
	}

	/**
	 * Throws IOException when the resource cannot be opened or read.
	 */
	public static SeekableResourceStream getInstance(int rawId) throws IOException {
		if (AndroidUtil.sContext == null)
			throw new IOException("AndroidUtil is not initialized");
		InputStream in;
		try {
			in = AndroidUtil.sContext.getResources().openRawResource(rawId);
		} catch (Resources.NotFoundException e) {
			throw new IOException("No raw resource " + rawId);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return new SeekableResourceStream(out.toByteArray());
		} finally {
			in.close();
		}
	}

	/**
	 * Moves to an offset from the start; past the end reads nothing more.
	 */
	public synchronized void seek(long position) {
		pos = (int) Math.min(Math.max(position, 0), count);
	}
}
