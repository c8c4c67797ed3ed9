package com.mf.yeepay.mpos.support;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One connected reader, obtained through MposDriver after a successful connection. Card reading,
 * display, printing, storage and key loading all go through it.
 */
public interface MposDevice {
	
	/**
	 * 获取当前时间
	 */
	Date getDeviceDate();
	
	
	/**
	 * 设置当前时间
	 */
	void setDeviceDate(Date date);
	
	
    /**
     * 返回一个设备唯一的一个SN标识。
     */
    String getDeviceSn();
    
    /**
     * 释放资源
     */
    void destory();
    
    
    /**
     * 链接断开
     */
    void disconnect();
    
    
    /**
     * 获取设备参数
     * 
     * @param parameter
     */
    String getParameter(DeviceParamter parameter);
    
    /** 
     * 批量获取设备参数
     * @param parameters
     */
    Map<DeviceParamter, String> getParameters(List<DeviceParamter> parameters);
    
    /**
     * 添加或修改设备参数
     * 
     * @param parameter
     * @param value
     */
    void addParameter(DeviceParamter parameter, String value);
    
    /**
     * 批量添加或修改设备参数
     * 
     */
    void addParameters(Map<DeviceParamter, String> parameters);
    
    /**
     * 获取当前交易的流水号
     */
    int getIncreaseFlowNo();
    
    /**
     * 获取LCD屏幕
     */
    MposLCD getLCD();
    
    /**
     * 获取读卡器
     */
    MPosCardReader getMposCardReader();
    
    /**
     * Capability flags for the optional hardware. Check them before using the matching getter,
     * since not every device has a printer, LCD or PIN keypad.
     */
    boolean hasPrinter();
    boolean hasLCD();
    boolean hasPinKeyboard();
    
    /**
     * Only meaningful when hasPrinter returns true.
     */
    MposPrinter getPrinter();
    

    /**
     * Typed, indexed byte storage on the device, as defined by MposStore.
     */
    MposStore getStore();
    
    
    /**
     * 下载工作密钥
     * @param keyType 工作密钥类型,见MposWorkingKeyType
     * @param workingKey  工作密钥数据
     * @param checkValueData  校验值计算结果
     */
    boolean loadWorkingKey(MposWorkingKeyType keyType, byte[]workingKey, byte[]checkValueData);
    
    /**
     * 下载主密钥
     * 
     * @param pinKey  PIN密钥
     * @param macKey Mac密钥
     */
    boolean loadMasterKey(byte[] pinKey,byte[] macKey);
    
    /**
     * 下载主密钥
     * 
     * @param keyData   主密钥数据
     */
    byte[] loadMasterKey(byte[]keyData);
    
    /**
    * 检测设备是否连接
    */
    boolean isAlive();
    
    
    /**
     *发送公钥数据
     * @param publicKeyCheck  公钥数据校验的结果
     * @param publicKey   公钥数据
     */
    boolean addPulbicKey(byte[]publicKeyCheck,byte[]publicKey);
   
    
    /**
     *发送IC卡参数
     * @param candidateListData AIDs 数据串
     */
    boolean addICCParameter(byte[] candidateListData);
    
    /**
     * 清除所有CA公钥
     * @param vaKeyIndex 公钥对应的索引
     */
    boolean clearAllCAPublicKey(byte[] vaKeyIndex);
    
    
    /**
     * 清除所有AID的信息
     */
    boolean clearAllAID();
    
    
    /**
     * 计算输入byte字节流的MAC
     * @param macSource MAC 处理区数据串
     */
    byte[] calMac(byte[]macSource);
}
