/*
 * Wraps a Bluetooth card reader behind a callback API. System discovery broadcasts fill a shared
 * device list, and connecting and card reads are handed to an executor built around LongTask,
 * whose methods make blocking Controler calls. Every outcome is posted to the main looper as a
 * SwiperControllerListener callback. A listener must be set before scanning, connecting or
 * reading, because each posted callback dereferences it. getDeviceInfo reads data that only a
 * successful connect stores, and releaseDevice tears everything down so the next
 * getControllerInstance starts fresh.
 */
package com.mf.mpos.flm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yj.ApiExecutorService;

import java.util.ArrayList;
import java.util.List;

/**
 * 刷卡器 类
 */
public class SwiperController  {
	private static final String TAG = "SwiperController";
	/**
	 * Singleton holder; releaseDevice resets it to null so a later getControllerInstance rebuilds
	 * the controller.
	 */
	private static SwiperController api = null;
	/**
	 * 获取 刷卡器的 实例
	 * @param context
	 * @return
	 */
	public static SwiperController getControllerInstance(Context context){
		// The first caller's context fixes the instance until releaseDevice, and later contexts
		// are ignored; the application context is kept, not the caller's.
		if(api == null){
			// Logging is switched on once, just before the first instance is built.
			Controler.openlog(true);//打开log 
			api = new SwiperController(context.getApplicationContext());
		}
		return api;
	}
	/**
	 * Read at callback time, not captured, so a later setSwiperControllerListener redirects
	 * callbacks that are still pending.
	 */
	private SwiperControllerListener listener;
	private final BluetoothAdapter btAdapter ;
	
	private Context context;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread even when posted from
	 * the broadcast receiver or the executor.
	 */
	private Handler mainhandler = null;
	
	/**
	 * 构造函数
	 * @param context
	 */
	public SwiperController(Context context) {
		super();
		// Taken once here; stopSearch fetches the default adapter again instead of using this
		// field.
		btAdapter= BluetoothAdapter.getDefaultAdapter();
		// BluetoothAdapter.enable only starts turning the radio on and returns before it is ready.
		if(!btAdapter.isEnabled()){
			btAdapter.enable();
		}
		this.context = context;
		mainhandler = new Handler(this.context.getMainLooper());
		registerReceiver();
		executor = new ApiExecutorService(new LongTask(),context);
		Controler.Init(context,CommEnum.CONNECTMODE.BLUETOOTH,18);
	}
	
	private void showmsg(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Kept so unregisterReceiver can remove the same instance that was registered.
	 */
	private BluetoothReceiver receiver;

	private void registerReceiver() {
		try {
			receiver = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);// 添加要广播筛选的action
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 添加要广播筛选的action
			// Registered on the application context; a registration failure is only printed, and
			// discovery results are then never delivered.
			context.getApplicationContext().registerReceiver(receiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReceiver() {
		try {
			context.getApplicationContext().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Accumulates across scans and is not cleared by startScanDevice, so devices from earlier
	 * scans stay in the list.
	 */
	List<BluetoothDevice> devs = new ArrayList<BluetoothDevice>();

	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {// 当系统或者广播发送了以上定义好的action时，系统或者广播会把这个action发送到这里
			try {

				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null) {

						showmsg("Find Bluetooth device " + device.getName() + " " + device.getAddress());
						int i;
						// 已存在相同地址的设备则替换，否则追加
						for (i = 0; i < devs.size(); i++) {
							if (devs.get(i).getAddress().equals(device.getAddress())){
								devs.set(i, device);
								break;
							}
						}//for
						if (i >= devs.size()) {
							devs.add(device);
						}
						// The listener receives the live list object, which later broadcasts keep
						// modifying.
						mainhandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onFindDevices(devs);
							}//run
						});
						return;
					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {  
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//onReceive
	}

	/**
	 * 设置监听器
	 * @param listener
	 */
	public void setSwiperControllerListener(SwiperControllerListener listener){
		this.listener = listener;
		// Replaces a static hook on Controler. device_Plugout calls the listener directly, not
		// through mainhandler, so it runs on whatever thread Controler uses.
		Controler.listener = new Controler.IControlerListener() {
			
			@Override
			public void device_Plugout(String address) {
				Log.i(TAG, "listener device_Plugout "+address);
				SwiperController.this.listener.onDeviceDisConnected();
			}
			
			@Override
			public void device_Plugin(String address) {
			}
		};
	}
	
	 
	
    /**
     * 开始扫描设备
     */
	public void startScanDevice( final int timeout) {

		// Drops any current reader link before discovery starts.
		Controler.disconnectPos();
		showmsg("Searching for devices.");
		// Cancelling first makes a scan that is already running restart instead of continuing.
		btAdapter.cancelDiscovery();
		btAdapter.startDiscovery();
		// timeout is in seconds, so 12 posts the callback after 12000 ms. It fires whether or not
		// devices were found, and it does not stop discovery.
		mainhandler.postDelayed(new Runnable() {
			public void run() {
				listener.onDeviceScanTimeout();
			}
		}, timeout * 1000);
	}
	/**
     * 停止扫描设备
     */
	public void  stopSearch() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.cancelDiscovery();
	}

	private final ApiExecutorService executor;
		
	/**
	 * 连接设备
	 * @param device
	 * @see SwiperControllerListener#onDeviceConnected()
	 * @see SwiperControllerListener#onDeviceConnectTimeout()
	 * 
	 */
	public void conectDevice(BluetoothDevice device) {
		// Discovery is stopped first because an active Bluetooth discovery slows down connection
		// attempts.
		stopSearch();
		 // The arguments match LongTask.conectDevice, and the outcome arrives later as
		 // onDeviceConnected or onDeviceConnectTimeout.
		 executor.run(device);//连接结果  返回在 listener中
	}

	/**
	 * 结束设备初始化。未实现，始终返回 0。
	 * @param MasterKey  明文主密钥
	 * @param MasterKeyCheck  主密钥校验值
	 * @param serial 序列号
	 * @return 0
	 */
	public int finishInitDevice(String MasterKey,String MasterKeyCheck,String serial) {
		return 0;
	}

	/**
	 * 重新设置MasterKey。未实现，始终返回 0。
	 * @param MasterKey 明文或密文主密钥
	 * @return 0
	 */
	public int reSetMasterkey(String MasterKey) {
		return 0;
	}

	/**
	 * 开始支付流程：读卡后结果通过 listener 回调返回。
	 * @param orderid 订单号
	 * @param lsh 流水号
	 * @param amount 金额
	 * @param transtype 交易类型
	 * @param timeout 刷卡超时
	 * @return 0
	 */
	public int startPOS(final String orderid,final String lsh, final long amount, final CommEnum.TRANSTYPE transtype, final int timeout) {
		
		 
		// Returns at once; the card-read outcome comes later through the listener.
		executor.run(orderid,lsh, amount, transtype, timeout);
		return 0;
	}
  
	/**
	 * 取消当前操作，如取消当前刷卡等
	 */
	public void cancelWaitForCard()
	{
		Controler.CancelComm();
	}

	/**
	 * 发送校验结果。未实现。
	 * @param verifyOnline 联机结果
	 * @param bar
	 * @param script
	 */	 
	public void sendPayResult(boolean verifyOnline, String bar,byte[] script){
	}
	
	/**
	 * Both are filled only after a successful connect and are read by getDeviceInfo.
	 */
	protected GetCSwiperKsnResult ksnret= null;
	protected ReadPosInfoResult posinforet= null;
	/**
	 * 获取设备信息，包括SN，软件版本，PSAM卡号，电量
	 * @return 设备信息
	 */
	public Device getDeviceInfo() {
		Device result = new Device();
		// btype is scaled by 25, so a btype of 3 gives "75". uid, batteryLevel, hardVersion and
		// screenLight stay null.
		result.batteryPercentage = Integer.toString(posinforet.btype*25);//电池电量百分比 0-100
		result.terminalId = ksnret.sn;//终端号 
		result.psamNo = ksnret.padid;//  PSAM 卡号 
		result.softVersion = posinforet.posVer;//软件版本号
		return result;
	}
 

	/**
	 * 取得api版本。
	 * @return 版本字符串
	 */
	public String getApiVersion() {
		return Controler.SDKVer();
	}

	/**
	 * 刷卡器液晶显示。未实现。
	 * @param line 显示行
	 * @param pos 显示位置
	 * @param str message will put on screen
	 */
	public void LcdString(int line, int pos, String str) {
		
	}

 
	 
	/**
	 * Its methods block on reader I/O and report back only by posting to mainhandler.
	 */
	private class LongTask {
		
		public void conectDevice(BluetoothDevice device) {
			// The SN and POS info are read before onDeviceConnected is posted, so they are ready
			// by the time the listener reacts.
			if( Controler.connectPos(device.getAddress()).bConnected)
			{
				ksnret = Controler.GetCSwiperKsn();//读取设备SN数据
				posinforet = Controler.ReadPosInfo2();//读取电池电量等信息
				
				mainhandler.post(new Runnable() {


					@Override
					public void run() {
						listener.onDeviceConnected();
					}
				});
			}
			else {
				mainhandler.post(new Runnable() {


					@Override
					public void run() {
						listener.onDeviceConnectTimeout();
					}
				});
			}
		}

		/**
		 * Builds a hex-string frame from a read result; a failed read yields an empty string.
		 */
		public String ResulttoString(ReadCardResult ret,String orderid) {
			StringBuilder result = new StringBuilder();
			if (ret.isSucc()) {
				// Default 32-hex-character (16-byte) PIN block, used when the reader returns no
				// pinblock.
				String pin = "A41A9E21909EA04C82C8D8FEFF000015";
				if(ret.pinblock !=null) {
					pin = ret.pinblock;
				}

				int finalLength = 0;
				StringBuilder finalStr = new StringBuilder();
				// cardType 1 takes the track branch; every other type takes the IC-data branch.
				if(ret.cardType == 1){
					String encTrack = ret.track2;//加密磁道信息
					if(ret.track3 != null){
						encTrack += ret.track3;
					}
					int startPos = 0; //起始位置
					// The start position is 0x18 (24) only when track 2 has data; otherwise it is
					// 0.
					if(ret.track2Len > 0)
						startPos = 0x18;
					
					// For example, 80 hex chars of track data give (80-48)/2 = 16.
					int offset = (encTrack.length() - 48) / 2;
					finalStr.append(String.format("%02X",0));//ft
					finalStr.append(String.format("%02X",startPos));//startPos
					finalStr.append(String.format("%02X",offset));//offset
					finalStr.append(String.format("%02X",4));//len1
					// len2 counts ksn bytes (hex length / 2), while len3 on the next line counts
					// pan characters.
					finalStr.append(String.format("%02X",ret.ksn.length()/2));//len2
					finalStr.append(String.format("%02X",ret.pan.length()));//len3

					finalStr.append(encTrack);
					finalStr.append(ret.randomdata);
					finalStr.append(ret.ksn);

					finalStr.append(Misc.hex2asc(ret.pan.getBytes()));
					finalStr.append("0C");
					finalStr.append(pin);
					finalStr.append(ret.randomdata);
					finalStr.append(Misc.hex2asc(ret.expData.getBytes()));

					//==========================计算MAC值=========================
					String macdata = encTrack + ret.randomdata +pin+ ret.randomdata + ret.ksn + Misc.hex2asc(
							orderid.getBytes());
					Log.w(TAG, "ResulttoString: macdata length:"+macdata.length() );
					byte[] mhex = Misc.asc2hex(macdata,macdata.length(),0);

					// This is a further device round trip, made while the executor thread is still
					// busy.
					CalMacResult maccret = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X99,mhex,mhex.length);
					ret.mac = new String(maccret.macvalue);
					ret.macrandom = new String(maccret.macrandom);

					finalStr.append(ret.mac);
					finalStr.append(ret.macrandom);
					finalLength = finalStr.toString().length();
					// The length excludes the prefix itself: a 200-char body becomes 100 bytes,
					// giving "FB000064".
					finalStr.insert(0,String.format("FB00%04X",finalLength/2));

				}else {
					//IC卡传输
					finalStr.append(String.format("%04X",ret.icData.length()/2));//len
					finalStr.append(String.format("%02X",4));//len1
					finalStr.append(String.format("%02X",4));//len2
					finalStr.append(String.format("%02X",ret.ksn.length()/2));//len2
					finalStr.append(String.format("%02X",ret.encPAN.length()/2));//len3

					finalStr.append(ret.icData);
					finalStr.append(ret.randomdata);
					finalStr.append(ret.ksn);
					finalStr.append(ret.encPAN);
					finalStr.append(ret.randomdata);

					finalStr.append("30" + Misc.hex2asc(ret.pansn.getBytes()));
					finalStr.append("0C");
					finalStr.append(pin);
					finalStr.append(ret.randomdata);
					finalStr.append(Misc.hex2asc(ret.expData.getBytes()));

					//==========================计算MAC值=========================
					String macdata = ret.icData + ret.randomdata +pin+ ret.randomdata + ret.ksn + Misc.hex2asc(
							orderid.getBytes());
					Log.w(TAG, "ResulttoString: macdata length:"+macdata.length() );
					byte[] mhex = Misc.asc2hex(macdata,macdata.length(),0);

					CalMacResult maccret = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X99,mhex,mhex.length);
					ret.mac = new String(maccret.macvalue);
					ret.macrandom = new String(maccret.macrandom);

					finalStr.append(ret.mac);
					finalStr.append(ret.macrandom);

					finalLength = finalStr.toString().length();
					// cardType 2 is tagged FA; any other non-1 type is tagged DA, with the same
					// body layout.
					if(ret.cardType == 2){
						finalStr.insert(0,String.format("FA00%04X",finalLength/2));
					}else {
						finalStr.insert(0,String.format("DA00%04X",finalLength/2));
					}

				}
				result.append(finalStr.toString());


			}
	
			return result.toString();
		}

		public int startPOS(String orderid,String lsh,long amt,CommEnum.TRANSTYPE transtype,int timeoutmsec) {
			ReadCardParam param = new ReadCardParam();
			param.setAmount(amt);
			param.setTransType(transtype);
			// The cast keeps only the low 8 bits, so 200 becomes -56.
			param.setCardTimeout((byte)timeoutmsec);
			param.setOrderid(orderid);
			param.setLsh(lsh);
			param.setPinMaxLen((byte) 0x0C);
			ReadCardResult ret = Controler.ReadCard(param);

			// The frame, including the MAC call, is built on the executor thread before anything
			// is posted.
			final String data =  this.ResulttoString(ret,orderid);
			String siccard59val = null;

			if (ret.isSucc()) {
				// Fetched only after a successful read and passed to the listener as the encTrack2
				// argument.
				siccard59val = Controler.Get59dataPI(ret.pan);
			}
			final String encSN=siccard59val;
			mainhandler.post(new Runnable() {

				public void run() {
					// Checks run in order: success, then a dropped link, then cardType 0 for a
					// cancel, otherwise error -1 with the card type name.
					if (ret.isSucc()) {
						Log.w(TAG, "startPOS: data length:"+data.length()  );
						SwiperController.this.listener.onGetTrackData(ret.pan, encSN , data);
					} else if (ret.commResult == CommEnum.COMMRET.CONNDISCONNECT)// 状态：连接中断
					{
						SwiperController.this.listener.onDeviceDisConnected();
					}
					else {
						if (ret.cardType == 0)//  状态：取消
						{
							SwiperController.this.listener.onSwipeCardCancel();//Card reading cancelled
						} else {
							SwiperController.this.listener.onYJEMVError(-1,ret.getCartTypeName());//result Nohandle Other Error
						}
					}
				}
				
			});
			return 0;
		}
		/**
		 * Reads a card with amount 0, no PIN entry, a fixed lsh and a 60 timeout, and reports only
		 * the PAN.
		 */
		public void startGetCardNo() {
			ReadCardParam param = new ReadCardParam();
			param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
			param.setCardTimeout((byte) 60);
			param.setAmount(0L);
			param.setPinInput((byte) 0);
			param.setLsh("111111");
			ReadCardResult ret = Controler.ReadCard(param);
			mainhandler.post(new Runnable() {

				public void run() {
					if (ret.isSucc()) {
						listener.onBackCardNo(ret.pan);
					} else {
						if (ret.cardType == 0)//  状态：取消
						{
							listener.onSwipeCardCancel();//Card reading cancelled
						} else {
							listener.onYJEMVError(-1,ret.getCartTypeName());//result Nohandle Other Error
						}
					}

				}
			});
		}
	}

	/**
	 * 断开连接并释放控制器。
	 */
	public void releaseDevice() {
		// The link is closed before Controler is torn down; the next getControllerInstance builds a
		// new controller.
		Controler.disconnectPos();
		Controler.Destory();
		// Removing the receiver here means a rebuilt instance can register its own without the old
		// one still firing.
		unregisterReceiver();
		api = null;
	}


	public void startGetCardNo() {
		// The empty argument list matches LongTask.startGetCardNo.
		executor.run();
	}
}
