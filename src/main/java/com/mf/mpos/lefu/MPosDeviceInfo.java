/*
 * Plain data holder for serial strings, model, software version and two version byte arrays, with
 * no logic.
 */
package com.mf.mpos.lefu;

public class MPosDeviceInfo {
    public String clientSN;
    public String hardwareSN;
    public byte[] emvParamVersion;
    public byte[] publicKeyVersion;
    public String productModel;
    public String userSoftVer;
}
