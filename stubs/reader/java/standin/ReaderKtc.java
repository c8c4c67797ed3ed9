package standin;

import com.mf.mpos.pub.CommEnum;

/**
 * The stand-in reader's ktc's function calls (command 0x9010).
 */
public class ReaderKtc extends StandInReader.Part {
	final StandInReader reader;

	ReaderKtc(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}
}
