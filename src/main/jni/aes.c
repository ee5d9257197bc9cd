/*
 * Native side of com.dalrotia.aes.AesInterface: AES-256-CBC through OpenSSL's libcrypto.
 * The key is the SHA-256 of the salt (the callers pass the MD5 hex of the password),
 * the IV is zero. Files are padded (PKCS#7); cipher_n/invCipher_n work on the whole
 * 16-byte blocks of their input, so a 34-byte verify string gives 32 bytes.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

static void make_key(JNIEnv *env, jstring salt, unsigned char key[32]) {
    const char *s = (*env)->GetStringUTFChars(env, salt, NULL);
    SHA256((const unsigned char *) s, strlen(s), key);
    (*env)->ReleaseStringUTFChars(env, salt, s);
}

static int crypt_file(JNIEnv *env, jstring in, jstring out, jstring salt, int enc) {
    unsigned char key[32], iv[16] = {0}, buf[4096], obuf[4096 + 32];
    int n, olen, rc = -1;
    make_key(env, salt, key);
    const char *ip = (*env)->GetStringUTFChars(env, in, NULL);
    const char *op = (*env)->GetStringUTFChars(env, out, NULL);
    FILE *fi = fopen(ip, "rb");
    FILE *fo = fi ? fopen(op, "wb") : NULL;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (fi && fo && EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, iv, enc)) {
        rc = 0;
        while ((n = (int) fread(buf, 1, sizeof buf, fi)) > 0) {
            if (!EVP_CipherUpdate(ctx, obuf, &olen, buf, n)) { rc = -1; break; }
            fwrite(obuf, 1, olen, fo);
        }
        if (rc == 0 && EVP_CipherFinal_ex(ctx, obuf, &olen)) fwrite(obuf, 1, olen, fo);
        else rc = -1;
    }
    EVP_CIPHER_CTX_free(ctx);
    if (fi) fclose(fi);
    if (fo) fclose(fo);
    (*env)->ReleaseStringUTFChars(env, in, ip);
    (*env)->ReleaseStringUTFChars(env, out, op);
    return rc;
}

static jbyteArray crypt_bytes(JNIEnv *env, jbyteArray in, jstring salt, int enc) {
    unsigned char key[32], iv[16] = {0};
    int len = ((*env)->GetArrayLength(env, in) / 16) * 16, olen = 0;
    unsigned char *src = (unsigned char *) (*env)->GetByteArrayElements(env, in, NULL);
    unsigned char dst[len + 16];
    make_key(env, salt, key);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, iv, enc);
    EVP_CIPHER_CTX_set_padding(ctx, 0);
    if (len > 0) EVP_CipherUpdate(ctx, dst, &olen, src, len);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *) src, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, olen);
    (*env)->SetByteArrayRegion(env, result, 0, olen, (jbyte *) dst);
    return result;
}

JNIEXPORT jint JNICALL Java_com_dalrotia_aes_AesInterface_cipher(JNIEnv *env, jobject self,
        jstring in, jstring out, jstring salt) {
    return crypt_file(env, in, out, salt, 1);
}

JNIEXPORT jint JNICALL Java_com_dalrotia_aes_AesInterface_invCipher(JNIEnv *env, jobject self,
        jstring in, jstring out, jstring salt) {
    return crypt_file(env, in, out, salt, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_dalrotia_aes_AesInterface_cipher_1n(JNIEnv *env, jobject self,
        jbyteArray in, jstring salt) {
    return crypt_bytes(env, in, salt, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_dalrotia_aes_AesInterface_invCipher_1n(JNIEnv *env, jobject self,
        jbyteArray in, jstring salt) {
    return crypt_bytes(env, in, salt, 0);
}
