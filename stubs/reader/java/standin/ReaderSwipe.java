package standin;

import com.mf.mpos.pub.CommEnum;

/**
 * The stand-in reader's swipe and IC commands 0x8005, 0x8006 and 0x8007 that jf and yj send.
 */
public class ReaderSwipe extends StandInReader.Part {
	final StandInReader reader;

	ReaderSwipe(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}
}
