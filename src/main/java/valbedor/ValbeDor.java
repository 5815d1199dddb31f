/*
 * Counterpart of SecureLink: verifies six-field request values made by SecureLink.signOrder and
 * signs seven-field responses that SecureLink.verifyTransResponse checks. It builds the check
 * value with the same recipe: concatenate, encrypt with the shared PrivateKey cipher, hex-encode,
 * append the reverse, uppercase. Any change to that recipe must be made in both classes, or
 * verification fails.
 */
package valbedor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ValbeDor {

    private PrivateKey key = null;

    public ValbeDor() {

    }

    public ValbeDor(PrivateKey key){
        this.key = key;
    }

    public PrivateKey getKey() {
        return key;
    }

    public void setKey(PrivateKey key) {
        this.key = key;
    }

    /**
     * Produces two lowercase hex digits per byte, zero-padded after masking to 0-255; an empty
     * array gives an empty string.
     */
    private String byte2hex(byte[] src){
        String temp="";
        String result="";
        for(int i=0;i<src.length;i++){
            temp=Integer.toHexString(src[i] & 0xff);
            if(temp.length()==1) temp=new StringBuffer("0").append(temp).toString();
            result = new StringBuffer( result ).append(temp).toString();
        }
        return result;
    }

    /**
     * 验证交易请求数据
     */
    public boolean verifyTransRequest(String MerId, String OrdId,
                                             String TransAmt, String CuryId,
                                             String TransDate, String TransType,
                                             String CheckValue){
        // Uses the same field order and recipe as SecureLink.signOrder. A null field contributes
        // the text null, so both sides must pass nulls alike to match.
        String src = new StringBuffer(String.valueOf(MerId)).append(OrdId).append(TransAmt)
                .append(CuryId).append(TransDate).append(TransType)
                .toString();
        byte[] result;
        try{
            // A missing key or cipher throws inside the try, so verification returns false rather
            // than crashing.
            result= key.getKey().doFinal(src.getBytes());
        } catch (Exception e){
            System.out.println("验证出错");
            e.printStackTrace();
            return false;
        }
        String checkValue = this.byte2hex(result);

        StringBuffer sb = new StringBuffer(checkValue);

        sb.reverse();
        // Appending the reversal doubles the length, so 16 hex digits become 32; the signer must
        // do the same for the values to match.
        checkValue = new StringBuffer(checkValue).append(sb.toString()).toString();
        checkValue = checkValue.toUpperCase();
        // Compares the UTF-8 bytes with MessageDigest.isEqual, so the received value must already
        // be uppercase.
        if(CheckValue != null && MessageDigest.isEqual(checkValue.getBytes(StandardCharsets.UTF_8),
                CheckValue.getBytes(StandardCharsets.UTF_8)))
            return true;
        else
            return false;
    }

    /**
     * 对含订单状态的交易数据签名
     */
    public String signOrder(String MerId, String OrdId,
                            String TransAmt, String CuryId,
                            String TransDate, String TransType,
                            String OrderStatus){
        // OrderStatus is appended last, so the verifier must receive the same status to reproduce
        // this value.
        String src = new StringBuffer(String.valueOf(MerId)).append(OrdId).append(TransAmt)
                .append(CuryId).append(TransDate).append(TransType)
                .append(OrderStatus).toString();
        byte[] result;
        try{
            result= key.getKey().doFinal(src.getBytes());
        } catch (Exception e){
            System.out.println("验证出错");
            e.printStackTrace();
            // Null tells the caller that signing failed, for example because no cipher was built.
            return null;
        }
        String checkValue = this.byte2hex(result);

        StringBuffer sb = new StringBuffer(checkValue);

        sb.reverse();
        checkValue = new StringBuffer(checkValue).append(sb.toString()).toString();

        return checkValue.toUpperCase();
    }
}
