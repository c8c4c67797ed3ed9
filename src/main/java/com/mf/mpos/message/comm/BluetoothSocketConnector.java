/*
 * Opens an RFCOMM BluetoothSocket to a classic Bluetooth device by calling four BluetoothDevice
 * socket factories by name through reflection. connect tries them in a fixed order: insecure and
 * then secure by the serial port UUID, then secure and then insecure on a channel number. It stops
 * at the first that yields a connected socket. Each connect helper creates its socket, calls
 * DeviceDependency.Print, waits the given delay and then connects. Any failure becomes a null
 * result, after an attempt to close the socket.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import com.newwmlab.bluetoothconn.DeviceDependency;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothSocketConnector {
	private static final String TAG = "BluetoothManagerBase";

	/**
	 * The standard Serial Port Profile UUID, used by both UUID-based attempts.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ParcelUuid[] getDeviceUuids(BluetoothDevice device) {
        ParcelUuid[] uuids = null;
        try {
            Method method = device.getClass().getMethod("getUuids");
            uuids = (ParcelUuid[])method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuids;
    }

    /**
     * Channel for the last fallback in connect. It is static and non-final, so a change affects
     * every later call, while connectByChannel ignores it and always uses 1.
     */
    static int channel = 1;

    // Tries each socket creation method in turn until one connects
    public static BluetoothSocket connect(BluetoothDevice device) {
        BluetoothSocket socket = null;
        Log.d(TAG,"connectBluetoothDevice");
        
        
        // Each attempt sleeps 3000 ms before connecting, so if all four fail, connect takes at
        // least 12 seconds before returning null.
        int delay = 3000;

        if (socket == null) {
            Log.d(TAG,"connectBluetoothDevice createInsecureRfcommSocketToServiceRecord");
            socket = connectInsecureByUuid(device, SPP_UUID, delay);
        }
        // Each later attempt runs only if every earlier one returned null.
        if (socket == null) {
            Log.d(TAG,"connectBluetoothDevice createRfcommSocketToServiceRecord");
            socket = connectByUuid(device, SPP_UUID, delay);
        }
        if (socket == null) {
            Log.d(TAG,"connectBluetoothDevice createRfcommSocket");
            socket = connectByChannel(device, delay);
        }
        if (socket == null) {
            Log.d(TAG,"connectBluetoothDevice createInsecureRfcommSocket");
            socket = connectInsecureByChannel(device, channel, delay);
        }
        return socket;
    }

    private static BluetoothSocket createInsecureSocketByUuid(BluetoothDevice device, UUID uuid) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    	BluetoothSocket socket = null;
    	Log.d(TAG,"createInsecureRfcommSocketToServiceRecord...");
        // getMethod finds only public methods. A name the device class lacks throws
        // NoSuchMethodException, which the calling connect helper catches and logs, leaving its
        // socket null.
        Method method = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
        socket = (BluetoothSocket) method.invoke(device, uuid);
        Log.d(TAG,"createInsecureRfcommSocketToServiceRecord:" + socket);

        return socket;
    }

	/**
	 * Secure counterpart of the insecure UUID factory, with the same reflective lookup; the socket
	 * is returned unconnected.
	 */
	private static BluetoothSocket createSocketByUuid(BluetoothDevice device, UUID uuid) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    	BluetoothSocket socket = null;
    	Log.i(TAG,"createRfcommSocketToServiceRecord...");
        Method method = device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class);
        socket = (BluetoothSocket) method.invoke(device, uuid);
        Log.i(TAG,"createRfcommSocketToServiceRecord:" + socket);

        return socket;
	}
	
	private static BluetoothSocket createInsecureSocketByChannel(BluetoothDevice device, int channel) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    	BluetoothSocket socket = null;
    	Log.i(TAG,"createInsecureRfcommSocket...");

        // The int.class parameter type must match for getMethod to find the channel overload;
        // invoke boxes the channel number.
        Method method = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
        socket = (BluetoothSocket) method.invoke(device, channel);
        Log.i(TAG,"createInsecureRfcommSocketMethod:" + socket);
        
        return socket;
	}

	private static BluetoothSocket createSocketByChannel(BluetoothDevice device, int channel) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    	BluetoothSocket socket = null;
    	Log.i(TAG,"createRfcommSocket...");
        Method method = device.getClass().getMethod("createRfcommSocket", int.class);
        socket = (BluetoothSocket) method.invoke(device, channel);
        Log.i(TAG,"createRfcommSocketMethod:" + socket);
        
        return socket;
	}

    /**
     * Returns a connected socket or null; if the sleep is interrupted, the socket is closed, null
     * is returned and the thread stays interrupted.
     */
    public static BluetoothSocket connectInsecureByUuid(BluetoothDevice device, UUID uuid, int delay) {
        BluetoothSocket socket = null;
        Log.d(TAG,"createInsecureRfcommSocketToServiceRecord>>>1");
        
        try {
            // Any creation error, reflective or other, is printed and leaves socket null; the four
            // catch blocks all do the same.
            socket = createInsecureSocketByUuid(device, uuid);
        } catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        try {
            DeviceDependency.Print();
            // Of the four helpers, only this one checks for a null socket before connecting. When
            // creation failed, it skips the sleep and returns null at once.
            if (socket != null) {
                Log.d(TAG,"createInsecureRfcommSocketToServiceRecord socket !=null");
                try {
                    Thread.sleep(delay);
                    socket.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"createInsecureRfcommSocketToServiceRecord IOException");
            try {
                socket.close();
                socket = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                socket = null;
            } catch (NullPointerException iox1) {
                iox1.printStackTrace();
                socket = null;
            } finally {
                socket = null;
            }
        }
        return socket;
    }

    public static BluetoothSocket connectByUuid(BluetoothDevice device, UUID uuid, int delay){
        
        Log.d(TAG,"createRfcommSocketToServiceRecord>>>2");
        BluetoothSocket socket=null;
        try{
        	socket = createSocketByUuid(device, uuid);
        }catch(NoSuchMethodException e1){
        	e1.printStackTrace();
        }
        catch(InvocationTargetException e1){
        	e1.printStackTrace();
        }
        catch(IllegalAccessException e1){
        	e1.printStackTrace();
        }
        catch(Exception e1){
        	e1.printStackTrace();
        }
        // There is no null check here. If creation failed, socket.connect throws
        // NullPointerException after the full delay, the close in the outer catch throws another
        // that is caught, and null is returned.
        try {
            DeviceDependency.Print();
            try {
                Thread.sleep(delay);
                socket.connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"createRfcommSocketToServiceRecord IOException");
            try {
                socket.close();
                socket = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                socket = null;
            } catch (NullPointerException iox1) {
                iox1.printStackTrace();
                socket = null;
            } finally {
                socket = null;
            }
        }

        return socket;
    }


    /**
     * Follows the same create, wait and connect sequence as connectByUuid, but on the given RFCOMM
     * channel instead of a service UUID. A failed creation ends in null after the delay.
     */
    public static BluetoothSocket connectInsecureByChannel(BluetoothDevice device, int channel, int delay) {
        Log.d(TAG,"createInsecureRfcommSocket>>>3");
        BluetoothSocket socket = null;
        
        try{
        	socket = createInsecureSocketByChannel(device, channel);
        } catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        try {
            DeviceDependency.Print();
            try {
                Thread.sleep(delay);
                Log.d(TAG,"createInsecureRfcommSocket socket !=null");
                socket.connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"createInsecureRfcommSocket IOException");
            try {
                socket.close();
                socket = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                socket = null;
            } catch (NullPointerException iox1) {
                iox1.printStackTrace();
                socket = null;
            } finally {
                socket = null;
            }
        }
        return socket;
    }

    /**
     * Always uses channel 1 with the secure channel factory, whatever the static channel field
     * holds; errors are handled as in the other helpers and return null.
     */
    public static BluetoothSocket connectByChannel(BluetoothDevice device, int delay) {
        Log.d(TAG,"createRfcommSocket>>>4");
        BluetoothSocket socket = null;
        try{
        	socket = createSocketByChannel(device, 1);
        } catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

        try {
            DeviceDependency.Print();
            try {
                Thread.sleep(delay);
                Log.d(TAG,"createRfcommSocket socket !=null");
                socket.connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"createRfcommSocket IOException");
            try {
                socket.close();
                socket = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                socket = null;
            } catch (NullPointerException iox1) {
                iox1.printStackTrace();
                socket = null;
            } finally {
                socket = null;
            }
        }
        return socket;
    }

}
