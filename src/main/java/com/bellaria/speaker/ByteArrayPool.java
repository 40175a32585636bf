/*
 * Pools byte arrays by their exact length, so an array is reused only for a request of the same
 * size. obtain takes from the list for that length or allocates a new array, and recycle files an
 * array under its length.
 */
package com.bellaria.speaker;

import java.util.ArrayList;
import java.util.HashMap;

public final class ByteArrayPool {

	private static final HashMap buffers = new HashMap(16);

	public static byte[] obtain(int length) {
		byte[] b = null;
		synchronized (buffers) {
			ArrayList al = (ArrayList) buffers.get(new Integer(length));

			if (al != null) {
				if (al.size() > 0) {
					// The oldest returned array is handed out first, and it still holds whatever
					// its previous user wrote.
					b = (byte[]) al.remove(0);
				} else {
					b = new byte[length];
				}
			} else {
				b = new byte[length];
			}
		}
		return b;
	}

	public static void recycle(byte[] damaged) {
		if (damaged != null) {
			synchronized (buffers) {

				ArrayList al = (ArrayList) buffers.get(new Integer(damaged.length));
				if (al == null) {
					al = new ArrayList();
					buffers.put(new Integer(damaged.length), al);
				}
				al.add(damaged);
			}
		}
	}
}
