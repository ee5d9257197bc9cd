/*
 * Compresses one file to gzip with a block of caller-supplied bytes appended after the archive,
 * and reverses this by decompressing a file or by reading back its last 32 bytes. createGzipFile
 * finishes the gzip stream first and then reopens the file in append mode, so the key sits after
 * the gzip trailer. getGzipFile and getVerif(File) both read from length minus 32, which matches a
 * 32-byte key. appendVerif exposes the append step on its own. Instance methods close streams
 * through the private closeStream helpers, while the static unZip uses PublicMethods for copying
 * and closing.
 */
package com.dalrotia.system.backup.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    /**
     * 创建GZIP压缩文件,并将固定key追加到压缩文件后面
     *
     * @param sourceFilePath the path to be compressd
     * @param gzipFilePath   the path after compress
     * @param keyData        the key to append after compress file
     * @return true:success ; false：failure
     */
    public boolean createGzipFile(String sourceFilePath, String gzipFilePath, byte[] keyData) {

        File file = new File(sourceFilePath);
        File gzipFile = new File(gzipFilePath);

        // Returns false for a missing source or a directory before the destination is touched, so
        // no empty archive is created in those cases.
        if (file == null || !file.exists() || file.isDirectory()) {
            return false;
        }

        // An existing destination file is replaced; if createNewFile then throws, for example
        // because the parent folder is absent, the method returns false.
        if (gzipFile != null && gzipFile.exists() && gzipFile.isFile()) {
            gzipFile.delete();
        }
        try {
            gzipFile.createNewFile();
        } catch (IOException e) {
            return false;
        }

        boolean createFlag = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream zos = null;
        try {
            fis = new FileInputStream(file);
            fos = new FileOutputStream(gzipFile);
            zos = new GZIPOutputStream(fos);

            // Copying in 4096-byte chunks avoids holding the whole source in memory.
            byte[] bufer = new byte[4096];
            int len;
            while ((len = fis.read(bufer)) != -1) {
                zos.write(bufer, 0, len);
            }
            // Closing zos writes the last block and the gzip trailer through fos; a failure there
            // is a failure of the archive.
            zos.close();
            createFlag = true;
        } catch (Exception e) {
            // Deleting the partial archive keeps a truncated gzip file from being taken as a
            // finished one.
            gzipFile.delete();//创建不成功
        } finally {
            // After success zos is already closed, so these calls matter on the failure path.
            closeStream(zos);
            closeStream(fos);
            closeStream(fis);
        }
        //将验证数据写入到文件后端
        if (!createFlag) {
            return false;
        }
        try {
            // Append mode places keyData after the gzip trailer instead of overwriting the
            // archive.
            fos = new FileOutputStream(gzipFile, true);

            fos.write(keyData);

            // The source is deleted only after both the archive and the key are written, so an
            // earlier failure leaves the original file in place.
            file.delete();
        } catch (Exception e) {
            return false;
        } finally {
            closeStream(fos);
        }
        return true;
    }

    /**
     * A failed decompression removes unZipFile, so callers find no partial file to restore.
     */
    public static void unZip(File zipFile, File unZipFile) {
        FileInputStream fis = null;
        GZIPInputStream zis = null;
        try {
            fis = new FileInputStream(zipFile);
            zis = new GZIPInputStream(fis);
            PublicMethods.copyFile(zis, unZipFile);
        } catch (Exception e) {
            unZipFile.delete();
        } finally {
            PublicMethods.closeStream(fis);
            PublicMethods.closeStream(zis);
        }
    }

    /**
     * 反压缩GZIP
     * Decompressing GZIP compressed file
     *
     * @param gzipFile    the path to be decompressed
     * @param dFolderPath the path to store after decompress
     * @return true:success ; false：failure
     */
    public boolean getGzipFile(File gzipFile, String dFolderPath) {
        if (gzipFile == null) return false;
        boolean unflag = true;
        FileInputStream fis = null;
        GZIPInputStream zis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(gzipFile);
            //获取密码
            fis.skip(gzipFile.length() - 32);
            byte[] keyData = new byte[32];
            fis.read(keyData);
            fis.close();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(keyData);
            // The bytes are decoded with the platform default charset, and only the resulting
            // length is used, in the log line.
            String pwd = baos.toString();
            baos.close();
            Log.i("MyTag", "verification data length: " + pwd.length());

            // A fresh stream restarts at offset 0, so the gzip header is read from the start of
            // the file.
            fis = new FileInputStream(gzipFile);
            zis = new GZIPInputStream(fis);
            // dFolderPath is opened as a file path, and any existing file there is truncated.
            fos = new FileOutputStream(dFolderPath);
            byte[] b = new byte[4096];
            int len;
            while ((len = zis.read(b)) != -1) {
                fos.write(b, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            unflag = false;
        } finally {
            closeStream(fos);
            closeStream(zis);
            closeStream(fis);
        }
        return unflag;
    }

    /**
     * test压缩文件尾部校验信息
     */
    public static void appendVerif(String filePath, byte[] data) {
        File file = new File(filePath);
        // A missing path or a directory is ignored, and nothing is written.
        if (file == null || !file.exists() || !file.isFile()) return;
        appendVerif(file, data);
    }

    public static void appendVerif(File file, byte[] data) {
        FileOutputStream fos = null;
        try {
            // Write and close errors are swallowed, so the caller gets no signal that the append
            // failed.
            fos = new FileOutputStream(file, true);
            fos.write(data);
        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * test 获取压缩文件尾部校验信息
     */
    public static byte[] getVerif(File gzipFile) {
        byte[] pwd = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(gzipFile);
            // Uses the same tail offset as getGzipFile; any exception makes the method return null
            // instead of a 32-byte array.
            fis.skip(gzipFile.length() - 32);
            pwd = new byte[32];
            fis.read(pwd);
            fis.close();

        } catch (Exception e) {
            pwd = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }
        return pwd;
    }

    // Skips to the trailing 32 bytes and returns an empty 32-byte buffer; nothing is read into it.
    public static byte[] getVerif(InputStream fis, long dataLen) {
        byte[] pwd = null;
        try {
            // dataLen is taken as the total length of the stream, so the skip lands 32 bytes
            // before its end.
            fis.skip(dataLen - 32);
            pwd = new byte[32];
        } catch (Exception e) {
            pwd = null;
        }
        return pwd;
    }

    /**
     * Close errors are ignored so that finally blocks can close every stream in turn.
     */
    private void closeStream(InputStream is) {
        if (is != null)
            try {
                is.close();
            } catch (IOException e) {
            }
    }

    private void closeStream(OutputStream os) {
        if (os != null)
            try {
                os.close();
            } catch (IOException e) {
            }
    }
}
