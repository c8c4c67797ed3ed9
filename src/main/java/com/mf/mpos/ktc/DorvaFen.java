/*
 * Implements IApi by turning each call into a numbered device function. A FunctionReq holds the
 * function number under tag 0 and the arguments under later tags. function sends the filled buffer
 * as command 0x9010 and waits for the reply, and FunctionRes turns that reply into a map.
 * Arguments go in as hex-decoded bytes (tlv_add_hex), raw string bytes, or 4-byte little-endian
 * integers. Named response tags are copied into respData as hex text before getRet is called.
 */
package com.mf.mpos.ktc;

import android.content.Context;
import android.util.Log;

import com.dorvafen.command.CommandExecutor;
import com.dorvafen.command.CommandRequest;
import com.dorvafen.command.CommandResponse;

import java.util.Map;

public class DorvaFen implements IApi {
    private static final String TAG = "KtcApi";
    Context ctx = null;
    public static IApi api = null;

    public DorvaFen(Context context) {
        this.ctx = context;
    }

    /**
     * Lazily creates the shared instance from the first caller's application context; later calls
     * return it unchanged.
     */
    public static IApi getInstance(Context context) {
        if (null == api)
            api = new DorvaFen(context.getApplicationContext());
        return api;
    }

    public FunctionRes function(FunctionReq req)
    {
        // Default timeout of 10000 for every operation except ktcTest5, which passes 15000 itself.
        return function(req, 10000);
    }

    public FunctionRes function(FunctionReq req, int timeout)
    {
        // Logs the method one frame up. For ktcTest6, which goes through function(req), the logged
        // name is "function"; for ktcTest5, which calls this overload directly, it is "ktcTest5".
        Log.d(TAG,new Exception().getStackTrace()[1].getMethodName());

        // Every operation uses the same command code; the device tells them apart by the function
        // number stored in tag 0.
        CommandRequest request = new CommandRequest(0x9010);

        // Only the filled part of the request buffer is sent.
        request.setData(req.getReq(),req.getIndex());

        // 同步方式请求命令
        CommandResponse response = CommandExecutor.execute(request, timeout);

        // FunctionRes builds the result map from the reply whether or not the exchange succeeded.
        return new FunctionRes(response);
    }

    @Override
    public Map<String, Object> ktcTest5() {
        FunctionReq req = new FunctionReq(18);

        return function(req, 15000).getRet();
    }

    @Override
    public Map<String, Object> ktcTest6(String rootRSApub) {
        FunctionReq req = new FunctionReq(19);
        req.tlv_add(1, rootRSApub);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcTest7(String degreeNE, String newNE) {
        FunctionReq req = new FunctionReq(20);
        req.tlv_add(1, degreeNE);
        req.tlv_add(2, newNE);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcTest8(String encryptedPINKey, String encyptedPIN) {
        FunctionReq req = new FunctionReq(21);
        req.tlv_add(1, encryptedPINKey);
        req.tlv_add(2, encyptedPIN);
        FunctionRes res = function(req);
        res.sethex(1, "RandomKey");
        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcTest9(String tempRootRSAPub, String tempNewRSAPub) {
        FunctionReq req = new FunctionReq(22);
        req.tlv_add(1, tempRootRSAPub);
        req.tlv_add(2, tempNewRSAPub);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcCrossCertification(String hdCheckCode) {
        FunctionReq req = new FunctionReq(0);
        req.tlv_add_hex(1, hdCheckCode);
        FunctionRes res = function(req);
        // Puts tag 0 of the reply into respData as decimal text under "return", the same key the
        // FunctionRes constructor fills when tag 0 is present.
        res.returnint();
        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcEncryptTransmitRandomNo(String aesEncryptRandomNo, String aesRandomNo) {
        FunctionReq req = new FunctionReq(1);
        // Both hex strings are sent as one tag-1 value, so "AB" and "CD" become the two bytes AB
        // CD.
        req.tlv_add_hex(1, aesEncryptRandomNo + aesRandomNo);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcKeyVerification(String encryptKSN, String ksn, String IPEK) {
        FunctionReq req = new FunctionReq(2);
        req.tlv_add_hex(1, encryptKSN);
        req.tlv_add_hex(2, ksn);
        // Tag 3 carries the KSN length in bytes as a little-endian int: a 20-character hex KSN
        // gives 10, sent as 0A 00 00 00.
        req.tlv_add(3, ksn.length()/2);
        req.tlv_add_hex(4, IPEK);
        FunctionRes res = function(req);
        res.sethex(1, "ucpDestHash");
        res.sethex(2, "ucpDestKsn");
        res.sethex(3, "ucpDestIpekLen");
        res.sethex(4, "ucpDestIpekData");
        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcLoadInitKey(String hdData, String ppFlag) {
        FunctionReq req = new FunctionReq(3);
        req.tlv_add_hex(1, hdData);
        req.tlv_add_hex(2, ppFlag);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcEncryptCardInfo(String KSN, String cardInfo) {
        FunctionReq req = new FunctionReq(4);
        // Here the KSN and card data go as raw string bytes, not hex-decoded.
        req.tlv_add(1, KSN);
        req.tlv_add(2, cardInfo);
        FunctionRes res = function(req);
        res.sethex(1, "ucpDestCardInfo");
        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcCheckRenewKey(String PK_TP_TRMNL_NO) {
        FunctionReq req = new FunctionReq(5);
        req.tlv_add(1, PK_TP_TRMNL_NO);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcCheckKeyIntegrity() {
        FunctionReq req = new FunctionReq(6);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcSave1kRawAppHash(String appHash) {
        FunctionReq req = new FunctionReq(7);
        req.tlv_add_hex(1, appHash);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcRead1kRawAppHash() {
        FunctionReq req = new FunctionReq(8);
        FunctionRes res = function(req);
        res.sethex(1, "ucpDestAhsData");
        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcMakeFileHash(String filetext) {
        FunctionReq req = new FunctionReq(9);
        req.tlv_add_hex(1, filetext);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcGetPublicKeyVersion() {
        FunctionReq req = new FunctionReq(10);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcSave1kRawPublicKey(String rsaPublicKey) {
        FunctionReq req = new FunctionReq(11);
        req.tlv_add_hex(1, rsaPublicKey);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcRead1kRawPublicKey() {
        FunctionReq req = new FunctionReq(12);

        FunctionRes res = function(req);
        res.sethex(1, "ucpDestPk");
        res.sethex(2, "ucpDestPv");

        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcSave1kRawFutureKey(String futureKey) {
        FunctionReq req = new FunctionReq(13);
        req.tlv_add_hex(1, futureKey);
        // Tag 2 repeats the key length in bytes; for example, 32 hex characters give 16.
        req.tlv_add(2, futureKey.length()/2);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcRead1kRawFutureKey(int keyType) {
        FunctionReq req = new FunctionReq(14);
        req.tlv_add(1, keyType);
        FunctionRes res = function(req);

        res.sethex(1, "ucpDestFk");

        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcSave1kRawKek(String kek) {
        FunctionReq req = new FunctionReq(15);
        req.tlv_add_hex(1, kek);
        return function(req).getRet();
    }

    @Override
    public Map<String, Object> ktcRead1kRawKek() {
        FunctionReq req = new FunctionReq(16);
        FunctionRes res = function(req);

        res.sethex(1, "ucpDestKek");
        return res.getRet();
    }

    @Override
    public Map<String, Object> ktcSHA256Encrpyt(String data) {
        FunctionReq req = new FunctionReq(17);
        req.tlv_add_hex(1, data);
        // The byte length goes under tag 3, with no tag 2; 64 hex characters give 32. The reply's
        // tag 1 comes back as hex text under "sha256".
        req.tlv_add(3, data.length()/2);

        FunctionRes res = function(req);
        res.sethex(1,"sha256");

        return res.getRet();
    }
}
