package standin;

import com.mf.mpos.pub.CommEnum;

/**
 * The stand-in reader's zfzf commands: transport session key (0x9014) and amount typed on the keypad (0x800D).
 */
public class ReaderZfzf extends StandInReader.Part {
	final StandInReader reader;

	ReaderZfzf(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}
}
