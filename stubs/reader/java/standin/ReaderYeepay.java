/*
 * Answers the clock, screen-line and stored-value commands; values are keyed by two request
 * integers joined as "type/index", and reading or removing an absent key gives RESULT_PARAMS.
 */
package standin;

import com.mf.mpos.pub.CommEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in reader's screen lines, date setting and the typed value store that the yeepay device uses.
 */
public class ReaderYeepay extends StandInReader.Part {
	final StandInReader reader;
	/** What each line of the screen shows, by line number. */
	public final Map<Integer, String> screen = new ConcurrentHashMap<>();
	/** The values kept, by "type/index". */
	public final Map<String, byte[]> store = new ConcurrentHashMap<>();

	ReaderYeepay(StandInReader reader) {
		this.reader = reader;
	}

	void reset() {
		screen.clear();
		store.clear();
	}

	int handle(int code, StandInReader.Req in, StandInReader.Reply out) throws Exception {
		switch (code) {
		case 0x0401: {
			// the clock set to yyyyMMddHHmmss
			String date = in.text();
			if (!date.matches("\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])([01]\\d|2[0-3])[0-5]\\d[0-5]\\d"))
				return CommEnum.RESULT_PARAMS;
			reader.dateTime = date;
			return CommEnum.RESULT_OK;
		}
		case 0x0402: {
			// line, text in GBK
			int line = in.b();
			screen.put(line, new String(in.var(), "GBK"));
			return CommEnum.RESULT_OK;
		}
		case 0x0403:
			screen.clear();
			return CommEnum.RESULT_OK;
		case 0x0404: {
			// type, index, value
			String key = in.i() + "/" + in.i();
			store.put(key, in.var());
			return CommEnum.RESULT_OK;
		}
		case 0x0405: {
			byte[] value = store.get(in.i() + "/" + in.i());
			if (value == null)
				return CommEnum.RESULT_PARAMS;
			out.var(value);
			return CommEnum.RESULT_OK;
		}
		case 0x0406:
			return store.remove(in.i() + "/" + in.i()) != null ? CommEnum.RESULT_OK : CommEnum.RESULT_PARAMS;
		}
		return CommEnum.RESULT_CMD_NOT_SUPPORT;
	}
}
