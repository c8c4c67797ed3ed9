package standin;

import com.mf.mpos.pub.CommEnum;

/**
 * The stand-in reader's screen lines, date setting and the typed value store that the yeepay device uses.
 */
public class ReaderYeepay extends StandInReader.Part {
	final StandInReader reader;

	ReaderYeepay(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}
}
