/*
 * Device operations whose results are maps with respCode and respDesc. When the reply has named
 * fields, the map also holds a respData map of strings. DorvaFen implements it by sending each
 * method as its own numbered function.
 */
package com.mf.mpos.ktc;

import java.util.Map;

public interface IApi {

    Map<String, Object> ktcTest5();

    Map<String, Object> ktcTest6(String rootRSApub);

    Map<String, Object> ktcTest7(String degreeNE, String newNE);

    Map<String, Object> ktcTest8(String encryptedPINKey, String encyptedPIN);

    Map<String, Object> ktcTest9(String tempRootRSAPub, String tempNewRSAPub);

    /**
     * DorvaFen sends hdCheckCode as hex text decoded to bytes.
     */
    Map<String, Object> ktcCrossCertification(String hdCheckCode);

    Map<String, Object> ktcEncryptTransmitRandomNo(String aesEncryptRandomNo, String aesRandomNo);

    Map<String, Object> ktcKeyVerification(String encryptKSN, String ksn, String IPEK);

    Map<String, Object> ktcLoadInitKey(String hdData, String ppFlag);

    Map<String, Object> ktcEncryptCardInfo(String KSN, String cardInfo);

    Map<String, Object> ktcCheckRenewKey(String PK_TP_TRMNL_NO);

    Map<String, Object> ktcCheckKeyIntegrity();

    Map<String, Object> ktcSave1kRawAppHash(String appHash);

    Map<String, Object> ktcRead1kRawAppHash();

    Map<String, Object> ktcMakeFileHash(String filetext);

    Map<String, Object> ktcGetPublicKeyVersion();

    Map<String, Object> ktcSave1kRawPublicKey(String rsaPublicKey);

    Map<String, Object> ktcRead1kRawPublicKey();

    Map<String, Object> ktcSave1kRawFutureKey(String futureKey);

    /**
     * DorvaFen sends keyType as a 4-byte little-endian integer, not as text.
     */
    Map<String, Object> ktcRead1kRawFutureKey(int keyType);

    Map<String, Object> ktcSave1kRawKek(String kek);

    Map<String, Object> ktcRead1kRawKek();

    Map<String, Object> ktcSHA256Encrpyt(String data);

}
