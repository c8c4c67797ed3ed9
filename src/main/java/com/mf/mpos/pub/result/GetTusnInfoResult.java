/*
 * Loads a TLV reply through CommTLVResult and copies tags 0x01, 0x02 and 0x03 into the tusn,
 * random and sndata strings. Each string is null when its tag is missing.
 */
package com.mf.mpos.pub.result;

import com.dorvafen.j.Response;

public class GetTusnInfoResult extends CommTLVResult {
	public enum Tag {
		tusn(0x01), random(0x02), sndata(0x03), Max(0xff);

		byte tag;

		Tag(int n) {
			this.tag = (byte) n;
		}

		byte toByte() {
			return tag;
		}
	}

	public String tusn;
	public String random;
	public String sndata;

	public void loadFromMessageRecv(Response reply) {
		// The result code is taken before the TLV block is read from the same reply.
		commResult = reply.result();
		this.loadFromRecv(reply);
		tusn = this.GetString(Tag.tusn.toByte());
		random = this.GetString(Tag.random.toByte());
		sndata = this.GetString(Tag.sndata.toByte());
	}
}
