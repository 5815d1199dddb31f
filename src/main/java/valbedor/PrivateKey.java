/*
 * Loads a merchant id and a key string from a classpath resource, turns the key string into a DES
 * cipher set up for encryption, and holds that cipher for the signing and verifying classes.
 * buildKey must succeed before getKey returns a usable cipher: readKey supplies the two values and
 * buildCipher makes the cipher. The main method shows the round trip: SecureLink signs a request
 * and ValbeDor checks it, then ValbeDor signs a response and SecureLink checks it, all using this
 * one cipher.
 */
package valbedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PrivateKey {
    /**
     * Stays null until buildCipher succeeds; the sign and verify methods catch the resulting
     * NullPointerException and report failure.
     */
    private Cipher key = null;

    public Cipher getKey() {
        return key;
    }

    public void setKey(Cipher key) {
        this.key = key;
    }

    /**
     * Returns false in three cases: the id is not 15 characters, the resource has no matching
     * MERID line, or the cipher can't be built. A missing resource leaves both entries null, so
     * the equals check fails.
     */
    public boolean buildKey(String merId, int type, String filePath){
        if(merId.length() != 15){
            System.out.println("商户号位数错误");
            return false;
        }
        String[] result = this.readKey(filePath);
        if(!merId.equals(result[0])){
            System.out.println("商户号错误");
            return false;
        }
        try{
            // A null key string throws here and is caught below, so a missing prikeyS line also
            // yields false.
            this.buildCipher(result[1]);
        }catch (Exception e){
            System.out.println("创建key失败");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void buildCipher(String key) throws Exception{
        SecureRandom sr = new SecureRandom();
        // DESKeySpec uses the first 8 bytes of the key string in the platform charset and throws
        // if there are fewer.
        DESKeySpec dks= new DESKeySpec(key.getBytes());
        SecretKeyFactory keyFactory= SecretKeyFactory.getInstance("DES");
        SecretKey securekey= keyFactory.generateSecret(dks);
        this.key= Cipher.getInstance("DES");
        this.key.init(Cipher.ENCRYPT_MODE, securekey, sr);
    }

    /**
     * Returns {merchant id, key string}. Absent lines leave null entries, a later duplicate line
     * overwrites an earlier one, and an IOException mid-read returns whatever was parsed so far.
     */
    private String[] readKey(String filePath){
        BufferedReader in = null;
        // A path starting with a slash is resolved from the classpath root rather than from this
        // package.
        InputStream is = PrivateKey.class.getResourceAsStream(filePath);
        String[] strs = new String[2];
        if(is == null) return strs;
        in = new BufferedReader(new InputStreamReader(is));
        String str = "";
        try{
            while((str= in.readLine())!= null){
                // 6 and 8 are the lengths of the two prefixes, so only the text after the equals
                // sign is kept.
                if(str.startsWith("MERID=")) strs[0] = str.substring(6, str.length());
                if(str.startsWith("prikeyS=")) strs[1] = str.substring(8, str.length());
            }
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            try{
                in.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return strs;
    }

    public static void main(String args[]){
        PrivateKey key = new PrivateKey();
        boolean flag = key.buildKey("808080001000157", 0, "/valbedor/MerPrk.key");
        if(!flag){
            System.out.println("build key error!");
            return;
        }
        SecureLink t = new SecureLink(key);
        String checkValue = t.signOrder("808080001000157",
                "8080800010001571", "111111111111", "111", "20081112",
                "0001");
        System.out.println(checkValue.length());
        System.out.println(checkValue);

        //以下测试验证
        ValbeDor pay = new ValbeDor(key);
        System.out.println(pay.verifyTransRequest("808080001000157",
                "8080800010001571", "111111111111", "111", "20081112",
                "0001", checkValue));

        //以下测试订单返回
        String retCheckValue = pay.signOrder("808080001000157",
                "8080800010001571", "111111111111", "111", "20081112",
                "0001", "0001");
        System.out.println(retCheckValue.length());
        System.out.println(t.verifyTransResponse("808080001000157",
                "8080800010001571", "111111111111", "111", "20081112",
                "0001", "0001", retCheckValue));

    }
}
