package com.mf.mpos.lefu;

public interface IOnError {
	public abstract void onError(int code, String msg);
}
