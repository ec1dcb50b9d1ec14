package com.jcraft.jzlib;

/**
 * Stand-in for the renamed zlib stream class that the block layers call (a jzlib ZStream under short
 * names). Each call hands on to jzlib's own ZStream: Ra = inflateInit, Rb = inflate, Rc = deflateInit,
 * Rd = deflate (Rd() = deflateEnd), Rf = free; the fields are next_in (Rr), next_in_index (Rs), avail_in (Rt), next_out (Rv),
 * next_out_index (Rw), avail_out (Rx), total_out (Ry) and msg (Rz).
 */
@SuppressWarnings("deprecation")
public class Rl {
	public byte[] Rr;
	public int Rs;
	public int Rt;
	public byte[] Rv;
	public int Rw;
	public int Rx;
	public long Ry;
	public String Rz;

	private final ZStream stream = new ZStream();

	private void in() {
		stream.next_in = Rr;
		stream.next_in_index = Rs;
		stream.avail_in = Rt;
		stream.next_out = Rv;
		stream.next_out_index = Rw;
		stream.avail_out = Rx;
	}

	private int out(int result) {
		Rr = stream.next_in;
		Rs = stream.next_in_index;
		Rt = stream.avail_in;
		Rv = stream.next_out;
		Rw = stream.next_out_index;
		Rx = stream.avail_out;
		Ry = stream.total_out;
		Rz = stream.msg;
		return result;
	}

	public int Ra() {
		return out(stream.inflateInit());
	}

	public int Rb(int flush) {
		in();
		return out(stream.inflate(flush));
	}

	public int Rc(int level) {
		return out(stream.deflateInit(level));
	}

	public int Rd(int flush) {
		in();
		return out(stream.deflate(flush));
	}

	public int Rd() {
		return out(stream.deflateEnd());
	}

	public void Rf() {
		stream.free();
	}
}
