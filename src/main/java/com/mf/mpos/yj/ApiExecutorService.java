/*
 * Runs methods of a target object by name on one background thread. A wrapper method calls
 * run(...). LongTask takes that wrapper's name from the stack trace and sets aside any argument
 * with a one-parameter OnReturn method as the result listener. On the executor thread it invokes
 * the same-named public method on longTaskObj through reflection. When a listener is present,
 * OnReturn is posted to the main looper, and the worker polls uiret until the posted runnable
 * calls SetRet. The executor has a single thread, so tasks run one at a time in submission order,
 * and a task waiting on the main thread holds back every later task.
 */
package com.mf.mpos.yj;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApiExecutorService {
	/**
	 * A single worker thread: tasks run in submission order, and one blocked task delays all the
	 * rest.
	 */
	private ExecutorService service = Executors.newSingleThreadExecutor();
	private String longTaskReturnFuncName = "OnReturn";
	private Object longTaskObj = null;
	private Context appcxt = null;

	public ApiExecutorService(Object runobj, Context appcxt) {
		// The application context supplies the main looper for the handler; a null appcxt throws
		// NullPointerException here.
		this.appcxt = appcxt.getApplicationContext();
		longTaskObj = runobj;
	}

	private class LongTask implements Callable<Object> {
		String funcname;
		Object[] args;
		int argslen = 0;

		Object ret = null;
		Object slistener = null;
		Method onreturn;

		public LongTask(Object... params) {
			// the caller of run() names the method to invoke on longTaskObj
			funcname = new Exception().getStackTrace()[2].getMethodName();
			Method cmd = null;
			args = new Object[params.length];
			int i = 0;
			// If several arguments have an OnReturn method, the last one becomes the listener and
			// the earlier ones are dropped; only the first argslen slots of args are filled.
			for (Object arg : params) {
				if ((cmd = getOnReturn(arg)) != null) {
					onreturn = cmd;
					slistener = arg;
				} else {
					args[i++] = arg;
					++argslen;
				}
			}
		}

		/**
		 * Matches the first public method named OnReturn with exactly one parameter, whatever that
		 * parameter's type.
		 */
		Method getOnReturn(Object listener) {
			if (listener == null) {
				return null;
			}
			for (Method m : listener.getClass().getMethods()) {
				if (!m.getName().equals(longTaskReturnFuncName)) {
					continue;
				}
				if (m.getParameterTypes().length != 1) {
					continue;
				}
				return m;
			}
			return null;
		}

		/**
		 * getMethod matches declared types exactly, so boxed values are mapped to primitives: an
		 * Integer 5 looks up int.class, and the target must declare int rather than Integer. Other
		 * arguments use their runtime class, so a parameter declared as a supertype or interface
		 * will not match.
		 */
		Class<?>[] getparameterTypes() {
			Class<?>[] r = new Class<?>[argslen];
			for (int i = 0; i < argslen; ++i) {
				r[i] = args[i].getClass();
				if (r[i].getName().equals("java.lang.Long")) {
					r[i] = Long.TYPE;
				} else if (r[i].getName().equals("java.lang.Integer")) {
					r[i] = Integer.TYPE;
				} else if (r[i].getName().equals("java.lang.Boolean")) {
					r[i] = Boolean.TYPE;
				} else if (r[i].getName().equals("java.lang.Float")) {
					r[i] = Float.TYPE;
				} else if (r[i].getName().equals("java.lang.Byte")) {
					r[i] = Byte.TYPE;
				} else if (r[i].getName().equals("java.lang.Short")) {
					r[i] = Short.TYPE;
				} else if (r[i].getName().equals("java.lang.Character")) {
					r[i] = Character.TYPE;
				} else if (r[i].getName().equals("java.lang.Double")) {
					r[i] = Double.TYPE;
				}
			}
			return r;
		}

		@Override
		public Object call() throws Exception {
			Log.w("LongTask", funcname + " start");
			try {
				Method func = longTaskObj.getClass().getMethod(funcname,
						getparameterTypes());
				func.setAccessible(true);
				// Calls with 0 to 12 arguments are supported; with more, nothing is invoked and
				// ret stays null.
				switch (argslen) {
				case 0:
					ret = func.invoke(longTaskObj);
					break;
				case 1:
					ret = func.invoke(longTaskObj, args[0]);
					break;
				case 2:
					ret = func.invoke(longTaskObj, args[0], args[1]);
					break;
				case 3:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2]);
					break;
				case 4:
					ret = func
							.invoke(longTaskObj, args[0], args[1], args[2], args[3]);
					break;
				case 5:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4]);
					break;
				case 6:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5]);
					break;
				case 7:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5], args[6]);
					break;
				case 8:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5], args[6], args[7]);
					break;
				case 9:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5], args[6], args[7],
							args[8]);
					break;
				case 10:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5], args[6], args[7],
							args[8], args[9]);
					break;
				case 11:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5], args[6], args[7],
							args[8], args[9], args[10]);
					break;
				case 12:
					ret = func.invoke(longTaskObj, args[0], args[1], args[2],
							args[3], args[4], args[5], args[6], args[7],
							args[8], args[9], args[10], args[11]);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (slistener != null) {
				WaitRet(new Runnable() {
					public void run() {
						try {
							onreturn.setAccessible(true);
							onreturn.invoke(slistener, ret);
						} catch (IllegalAccessException | IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
						// Any non-null value releases WaitRet; this runs even when the OnReturn
						// invoke failed, because those exceptions are caught just above.
						SetRet(funcname);
					}
				});
			}
			Log.w("LongTask", funcname + " exit");

			// The Future always yields null; the method's result reaches only the OnReturn
			// listener.
			return null;
		}
	}

	/**
	 * volatile so the polling worker thread sees the value written on the main thread.
	 */
	volatile Object uiret = null;

	/**
	 * Blocks by polling every 100 ms until SetRet stores a non-null value. Calling it on the main
	 * thread never returns, because the posted runnable would be queued behind the blocked main
	 * thread.
	 */
	public Object WaitRet(Runnable run) {
		uiret = null;
		mainLooperPost(run);
		while (uiret == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return uiret;
	}

	/**
	 * Passing null keeps WaitRet waiting.
	 */
	public void SetRet(Object ret) {
		uiret = ret;
	}

	public Handler handler = null;

	public void mainLooperPost(Runnable run) {
		// Created on first use, bound to the main looper of the stored application context.
		if (handler == null) {
			handler = new Handler(appcxt.getMainLooper());
		}
		handler.post(run);
	}

	public Future<Object> run(Object... params) {
		// The LongTask must be built inside this method for the stack-frame lookup to find the
		// caller's name.
		LongTask task = new LongTask(params);
		return service.submit(task);
	}
}
