/*
 * Builds AES Ciphers for backup encryption and decryption from a user password. makeKey derives a
 * 128-bit key, and the two public methods initialise a Cipher with it in encrypt or decrypt mode,
 * returning null on the caught setup exceptions.
 */
package com.dalrotia.system.backup.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * 备份恢复 加密(解密)
 * 
 * 传入密码加密
 * encryptCipher(pwd)
 * 传入密码解密
 * decryptCipher(pwd)
 * 
 */
public class EncryptionOS { 
     // 以密码作为SHA1PRNG种子生成128位AES密钥
     private static SecretKeySpec makeKey(String zipfilepwd) throws NoSuchAlgorithmException { 
           KeyGenerator kgen; 
           kgen = KeyGenerator.getInstance("AES"); 
           SecureRandom sr = SecureRandom.getInstance("SHA1PRNG"); 
           // Seeding before first use makes the generated key depend on the password bytes in the
           // platform default charset. Decryption works only if the same provider yields the same
           // sequence for the same seed.
           sr.setSeed(zipfilepwd.getBytes()); 
           kgen.init(128, sr); 
           SecretKey skey = kgen.generateKey(); 

           byte[] raw = skey.getEncoded(); 
           return new SecretKeySpec(raw, "AES"); 
   } 

   public static Cipher encryptCipher(String backupPwd){ 
           Cipher aesCipher = null; 

           try { 
                 // The bare "AES" name leaves mode and padding to the provider's default, so both
                 // directions must run on the same provider.
                 aesCipher = Cipher.getInstance("AES"); 
                 aesCipher.init(Cipher.ENCRYPT_MODE, makeKey(backupPwd)); 
           } catch (InvalidKeyException e) { 
                 return null; 
           } catch (NoSuchAlgorithmException e) { 
                 return null; 
           } catch (NoSuchPaddingException e) { 
                 return null; 
           } 

           return aesCipher; 
     } 
      
     public static Cipher decryptCipher(String backupPwd){ 
           Cipher aesCipher = null; 

           try { 
                 aesCipher = Cipher.getInstance("AES"); 
                 aesCipher.init(Cipher.DECRYPT_MODE, makeKey(backupPwd)); 
           } catch (InvalidKeyException e) { 
                 return null; 
           } catch (NoSuchAlgorithmException e) { 
                 return null; 
           } catch (NoSuchPaddingException e) { 
                 return null; 
           } 

           return aesCipher; 
     } 
}
