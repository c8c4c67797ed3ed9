package example;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;

/**
 * The README's example: plays the app, talking through Controler to the stand-in reader over
 * Bluetooth. Run it with: mvn -B -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
	@Test
	public void run() {
		StandInReader reader = StandInReader.get();
		reader.reset();
		reader.serial = "EXAMPLE0001";
		reader.ksn = "FFFF0000EXAMPLE00001";
		reader.dateTime = "20261216120000";
		BluetoothAdapter.getDefaultAdapter().enable();

		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH, 0);
		ConnectPosResult connected = Controler.connectPos("00:11:22:33:44:55");
		System.out.println("connected: " + connected.bConnected);
		ReadPosInfoResult info = Controler.ReadPosInfo2();
		System.out.println("serial number: " + info.sn + ", firmware " + info.posVer + ", keys " + info.initStatus);
		GetCSwiperKsnResult ksn = Controler.GetCSwiperKsn();
		System.out.println("KSN: " + ksn.sn);
		GetDateTimeResult date = Controler.GetDatetime();
		System.out.println("date: " + date.datetime);
		Controler.disconnectPos();
		System.out.println("connected after disconnect: " + Controler.posConnected());
	}
}
