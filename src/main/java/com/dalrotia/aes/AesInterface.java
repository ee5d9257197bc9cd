package com.dalrotia.aes;

public class AesInterface {

	static {
		System.loadLibrary("aes");
	}

	/**
	 * 加密	
	 * @param inputPath 被加密的文件路径
	 * @param outputPath 加密后输出文件路径
	 * @param salt 盐
	 * @return 	结果	
	 */
	 public native int cipher(String inputPath, String outputPath, String salt);


	/**
	 * 解密
	 * @param inputPath 被解密的文件路径
	 * @param outputPath 解密后输出文件的路径
	 * @param salt 盐
	 * @return 结果
	 */
	 public native int invCipher(String inputPath, String outputPath, String salt);

	 
	 /**
	  * 加密
	  * @param inputStr 被加密的输入字节对象
	  * @param salt 盐
	  * @return 加密后的输出字节对象
	  */
	 public native byte[] cipher_n(byte[] inputStr, String salt);
	 
	 
	 /**
	  * 解密
	  * @param inputStr 被解密的输入字节对象
	  * @param salt 盐
	  * @return 解密后的输出字节对象
	  */
	 public native byte[] invCipher_n(byte[] inputStr, String salt);

}
