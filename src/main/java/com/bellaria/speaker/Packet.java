/*
 * Decodes one audio packet from a stream into a reusable Packet whose payload array comes from
 * ByteArrayPool. read takes a pooled instance, fills the header fields in a fixed order, then
 * reads exactly the announced number of payload bytes. A caller hands the packet back with
 * recycle. Its payload stays attached and goes back to ByteArrayPool only when obtain reuses that
 * instance, so the data must not be used once the packet may have been reobtained.
 */
package com.bellaria.speaker;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public final class Packet {

	private byte[] data;
	private long timestamp;
	private long playTime;
	private boolean keyFrame;
	private int sampleRate;
	private int channelMask;
	private int format;
	
	/**
	 * Shared free list of packets, guarded by synchronizing on the list itself.
	 */
	private final static ArrayList pool = new ArrayList(16);

	private Packet() {
	}
			
	public final static Packet read(DataInputStream dis) throws IOException, InterruptedException {
		Packet p = obtain();
		// The header is 33 bytes: a boolean, three ints, two longs and the payload length int (1 +
		// 12 + 16 + 4).
		p.keyFrame = dis.readBoolean();
		p.sampleRate = dis.readInt();
		p.channelMask = dis.readInt();
		p.format = dis.readInt();
		p.timestamp = dis.readLong();
		p.playTime = dis.readLong();
		int len = dis.readInt();
		if (len < 0) {
			p.recycle();
			throw new IOException("Invalid packet length: " + len);
		}
		byte[] data = ByteArrayPool.obtain(len);
		int remaining = len;
		int count;
		while (remaining > 0) {
			// read may return fewer bytes than asked for, so the offset len - remaining continues
			// after the last chunk. For example, with len 100 and a first read of 60, the next
			// call asks for 40 bytes at offset 60.
			if ((count = dis.read(data, (len - remaining), remaining)) > 0) {
				remaining -= count;
			} else if (count < 0) {
				p.recycle();
				throw new EOFException("DataInputStream closed");
			} else {
				// A zero-byte read is retried after 3 ms, and an interrupt during this sleep
				// propagates as InterruptedException.
				Thread.sleep(3);
			}
		}
		p.data = data;
		return p;
	}

	public final void recycle() {
		synchronized(pool) {	
			pool.add(this);
		}
	}

	public final byte[] getData() {
		return data;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final long getPlayTime() {
		return playTime;
	}	
	
	public final int getLength() {
		return data.length;
	}

	public final boolean isKeyFrame() {
		return keyFrame;
	}

	public final int getSampleRate() {
		return sampleRate;
	}
	
	// maps the channel mask to its channel count
	public final int getChannelCount() {
		switch(channelMask) {
		case 4:
			return 1;
		case 12:
			return 2;
		case 204:
			return 4;
		case 252:
			return 6;			
		case 1020:
			return 8;
		default:
			return 1;
		}
	}

	public final int getChannelMask() {
		return channelMask;
	}

	public final void setChannelMask(int channelMask) {
		this.channelMask = channelMask;
	}
	
	public final int getFormat() {
		return format;
	}
	
    public final int getBitDepth() {
        // Format 3 maps to 8 bits; every other value, including 2, yields 16.
        switch(format) {
        case 3:
            return 8;
        case 2:
            return 16;
        default:
            return 16;
        }
    }
    
	private static synchronized Packet obtain() {
        synchronized(pool) {
            if(!pool.isEmpty()) {
                Packet p = (Packet)pool.remove(0);
                // The previous payload is returned to the byte pool only at this point, which
                // keeps a recycled packet's data readable until the instance is reused.
                ByteArrayPool.recycle(p.data);
                p.data = null;
                return p;
            }
        }
        return new Packet();
    }	
}
