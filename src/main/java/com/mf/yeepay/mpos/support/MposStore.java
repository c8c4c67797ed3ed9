package com.mf.yeepay.mpos.support;

/**
 * Byte values keyed by a type and index pair. An add with the same pair is meant to replace the
 * earlier value.
 */
public interface MposStore {
	
	/**
	 * 初始化存储数据
	 */
	void initStore();
	
	/**
	 * 存储支持的数据结构
	 * @param type  数据类型
	 * @param index 数据index
	 * @param value 数据内容
	 */
	void add(int type, int index, byte[] value);
	
   /**
 	* 获得存储的数据
    * @param type  数据类型
	* @param index 数据index
    * @return 数据内容
    */
	byte[] getValue(int type, int index);
	
	/**
	 * 删除指定的数据
	 * 
	 * @param type  数据类型
	 * @param index 数据索引
	 */
	boolean remove(int type, int index);
}
