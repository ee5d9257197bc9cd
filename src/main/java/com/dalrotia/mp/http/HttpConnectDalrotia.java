/*
 * Wraps HttpURLConnection for GET requests, multipart/form-data POST uploads, and resumable
 * chunked upload and download against a server that answers with file lengths as plain text. The
 * synchronous methods build and connect a request. Each asyn* method runs its synchronous
 * counterpart on a new thread and posts the outcome to an Android Handler. Resumable transfers
 * first post isLength=true to learn a length. They then loop, posting a position parameter, while
 * volatile stop and destroy flags, set from another thread, pause or end the loop. Timeouts, the
 * attempt count and the encoding are instance settings read by every request made through the
 * object.
 */
package com.dalrotia.mp.http;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * One instance shares its settings and transfer flags across all the threads its asyn* methods
 * start, so pausing or destroying applies to every running upload or download on that instance.
 */
public class HttpConnectDalrotia {
    /**
     * Also written into every multipart part header as the charset, whatever setEncoding was
     * given.
     */
    private static final String CHARSET = "UTF-8"; // 设置Charset为UTF-8
    /**
     * PREFIX plus the boundary plus LINEND forms each part delimiter, "--<boundary>\r\n".
     */
    private static final String PREFIX = "--";
    private static final String LINEND = "\r\n";
    /**
     * Copy buffer for file bytes in both directions; 262144 / 4096 gives at most 64 reads per
     * upload chunk.
     */
    private static final int BUFFERSIZE = 4096; // 4k
    /**
     * Upper bound on file bytes sent by one resumable upload request.
     */
    private static final int BREAKPOINTSIZE = 256 * 1024;// 断点续传每次上传的数据量

    /**
     * Both timeouts are in milliseconds; -1 means the connection's own default is kept, as checked
     * before each request.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 60000;

    /**
     * A count of attempts, not of extra retries: the default 2 allows one retry of connect or
     * getOutputStream.
     */
    private int connections = 2;// 连接次数，在异常情况下也可通过此值控制重试次数

    /**
     * Sent as the "Charsert" request header and used to decode response text in responseString.
     */
    private String encoding;// 编码方式,默认编码为UTF-8,作为请求头Charsert发送

    /**
     * Volatile because a caller thread sets these while a worker thread polls them; stop pauses
     * the loop, destroy makes it return -1 at its next check.
     */
    private volatile boolean uploadStop;
    private volatile boolean uploadDestory;
    private volatile boolean downloadStop;
    private volatile boolean downloadDestory;

    public HttpConnectDalrotia() {
        encoding = CHARSET;
        uploadStop = false;
        uploadDestory = false;
        downloadStop = false;
        downloadDestory = false;
    }

    /**
     * 获取请求上传停止参数
     */
    public boolean isUploadStop() {
        return uploadStop;
    }

    /**
     * 设置请求上传停止参数
     */
    public void setUploadStop(boolean uploadStop) {
        this.uploadStop = uploadStop;
    }

    /**
     * 获取是否停止上传后就销毁连接参数，使用此方法主要是阻止断点方法运行。 一般此方法用在结合setUploadStop()方法，需要直接停止上传并且销毁上传线程时使用。
     */
    public boolean isUploadDestory() {
        return uploadDestory;
    }

    /**
     * 设置停止上传后就销毁连接参数，使用此方法主要是阻止断点方法运行。 一般此方法用在结合setUploadStop()方法，需要直接停止上传并且销毁上传线程时使用。
     */
    public void setUploadDestory(boolean uploadDestory) {
        this.uploadDestory = uploadDestory;
    }

    /**
     * 获取请求下载停止参数
     */
    public boolean isDownloadStop() {
        return downloadStop;
    }

    /**
     * 设置请求下载停止参数
     */
    public void setDownloadStop(boolean downloadStop) {
        this.downloadStop = downloadStop;
    }

    /**
     * 获取是否停止下载后就销毁连接参数，使用此方法主要是阻止断点方法运行。 一般此方法用在结合setDownloadStop()方法，需要直接停止下载并且销毁下载线程时使用。
     */
    public boolean isDownloadDestory() {
        return downloadDestory;
    }

    /**
     * 设置停止下载后就销毁连接参数，使用此方法主要是阻止断点方法运行。 一般此方法用在结合setDownloadStop()方法，需要直接停止下载并且销毁下载线程时使用。
     */
    public void setDownloadDestory(boolean downloadDestory) {
        this.downloadDestory = downloadDestory;
    }

    /**
     * 获取编码
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * 设置编码,作为请求头Charsert发送。
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 获取请求失败后重连次数
     */
    public int getConnections() {
        return connections;
    }

    /**
     * 设置请求失败后重连次数，最小1次
     */
    public void setConnections(int connections) {
        // Clamped so the attempt loops run at least once; 0 or -5 both become 1, since with 0 the
        // loops would never connect.
        this.connections = connections < 1 ? 1 : connections;
    }

    /**
     * 获取请求连接超时时间 <li>默认30秒
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 设置请求连接超时时间 <li>默认30秒
     */
    public void setConnectTimeout(int connectTimeout) {
        // Not validated; only -1 is treated specially, meaning "leave the default".
        this.connectTimeout = connectTimeout;
    }

    /**
     * 获取输出流读取等待时间 <li>默认60秒
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * 设置输出流读取等待时间 <li>默认60秒
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * 使用get方式连接服务端
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @return HttpURLConnection 返回连接connection值
     * @throws IOException
     */
    public HttpURLConnection connectByGet(String url, Map<String, String> params) throws IOException {
        HttpURLConnection conn;

        // 如果url最后一个字符是?则进行裁剪
        if (url.toCharArray()[url.length() - 1] == '?') {
            url = url.substring(0, url.length() - 1);
        }

        // 将参数拼接到url
        if (params != null) {
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }
            for (Entry<String, String> param : params.entrySet()) {
                url += param.getKey() + "=" + param.getValue() + "&";
            }
            url = url.substring(0, url.length() - 1);
        }

        // openConnection only prepares the request; nothing is sent until connect below.
        conn = (HttpURLConnection) new URL(url).openConnection();

        if (connectTimeout != -1) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != -1) {
            conn.setReadTimeout(readTimeout);
        }

        // 连接失败尝试重连
        for (int i = 0; i < connections; i++) {
            try {
                conn.connect();
                break;
            } catch (IOException e) {
                if (i == connections - 1) {
                    throw e;
                }
            }
        }
        // Returned connected; the caller owns it and must disconnect it, as connectByGetString
        // does.
        return conn;
    }

    /**
     * 使用get方式连接服务端异步线程
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param handler 回调属性
     */
    public void asynConnectByGet(final String url, final Map<String, String> params, final Handler handler) {
        // On success msg.obj holds the connection; on IOException obj stays null and arg1 is -1.
        // The message is delivered on the Handler's thread, not this one.
        Thread t = new Thread(new Runnable() {
            String url_ = url;

            @Override
            public void run() {
                Message msg = new Message();
                HttpURLConnection conn;
                try {
                    conn = connectByGet(url_, params);
                    msg.obj = conn;
                } catch (IOException e) {
                    msg.arg1 = -1;// 标示异常
                }
                handler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * 使用get方式连接服务端,并返回服务端的相应代码。
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @return String 返回服务端的相应代码
     * @throws IOException
     */
    public String connectByGetString(String url, Map<String, String> params) throws IOException {
        // Connect failures propagate as IOException, but a failure while reading the reply returns
        // null; the connection is disconnected in every case.
        HttpURLConnection conn = connectByGet(url, params);
        try {
            return responseString(conn);
        } catch (IOException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 使用get方式连接服务端，并返回服务端的相应代码,异步线程
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param handler 回调属性,返回String类型的参数
     */
    public void asynConnectByGetString(final String url, final Map<String, String> params, final Handler handler) {
        // Two failure signals reach the Handler: arg1 -1 for a connect failure, or obj null with
        // arg1 0 for a read failure.
        Thread t = new Thread(new Runnable() {
            String url_ = url;

            @Override
            public void run() {
                Message msg = new Message();
                try {
                    String string = connectByGetString(url_, params);
                    msg.obj = string;
                } catch (IOException e) {
                    msg.arg1 = -1;// 标示异常
                }
                handler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * 基于HttpURLConnection对象上传文件。可携带参数，文件名
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param files 需要上传的参数参数对应的文件
     * @return HttpURLConnection 返回连接connection值
     * @throws IOException
     */
    public HttpURLConnection connectByPost(final String url, final Map<String, String> params,
            final Map<String, File> files) throws IOException {
        // Position -1 selects the whole-file path, so uploadName and file are ignored.
        return connectByPostImpl(url, params, files, null, null, -1);
    }

    /**
     * 基于HttpURLConnection对象上传文件。可携带参数，文件名, 异步线程
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param files 需要上传的参数参数对应的文件
     * @param handler 返回HttpURLConnection类型的数据
     */
    public void asynConnectByPost(final String url, final Map<String, String> params, final Map<String, File> files,
            final Handler handler) {
        Thread t = new Thread(new Runnable() {
            String url_ = url;

            @Override
            public void run() {
                Message msg = new Message();
                HttpURLConnection conn;
                try {
                    conn = connectByPost(url_, params, files);
                    msg.obj = conn;
                } catch (IOException e) {
                    msg.arg1 = -1;// 标示异常
                }
                handler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * 基于HttpURLConnection对象上传文件。可携带参数，文件名， 随后返回服务端响应后的字符信息。
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param files 需要上传的参数参数对应的文件
     * @return String 返回服务端的相应代码
     * @throws IOException
     */
    public String connectByPostString(String url, Map<String, String> params, Map<String, File> files)
            throws IOException {
        // Same contract as connectByGetString: a connect or write failure throws, a read failure
        // gives null.
        HttpURLConnection conn = connectByPost(url, params, files);
        try {
            return responseString(conn);
        } catch (IOException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 基于HttpURLConnection对象上传文件。可携带参数，文件名， 随后返回服务端响应后的字符信息。 ，异步线程
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param files 需要上传的参数参数对应的文件
     * @param handler 返回String 类型的数据
     */
    public void asynConnectByPostString(final String url, final Map<String, String> params,
            final Map<String, File> files, final Handler handler) {
        Thread t = new Thread(new Runnable() {
            String url_ = url;

            @Override
            public void run() {
                Message msg = new Message();
                try {
                    String string = connectByPostString(url_, params, files);
                    msg.obj = string;
                } catch (IOException e) {
                    msg.arg1 = -1;// 标示异常
                }
                handler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * 实现Post方式连接服务端，可完成断点续传
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param files 需要上传的文件,仅在position为-1时使用
     * @param uploadName 断点上传时的文件名
     * @param file 断点上传的文件
     * @param position 上传文件时的文件读取位置,为-1则不采用断点续传
     * @return HttpURLConnection 返回连接connection值
     * @throws IOException
     */
    private HttpURLConnection connectByPostImpl(String url, Map<String, String> params, Map<String, File> files,
            String uploadName, File file, long position) throws IOException {
        // A fresh random boundary per request keeps part delimiters from matching body content.
        String BOUNDARY = UUID.randomUUID().toString();// 边界标识 随机生成
        String MULTIPART_FROM_DATA = "multipart/form-data";

        URL uri = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        if (connectTimeout != -1) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != -1) {
            conn.setReadTimeout(readTimeout);
        }

        // 允许输入输出流
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST"); // 请求方式
        // The boundary in Content-Type must equal the one written between parts, or the server
        // cannot split the body.
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("Charsert", encoding);
        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);

        // The form fields are assembled in memory before the output stream is opened.
        StringBuilder sb = new StringBuilder();

        // 上传的表单参数部分
        if (params != null) {
            for (Entry<String, String> entry : params.entrySet()) { // 构建表单字段内容
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINEND);
                // Each field part is: delimiter, Content-Disposition with the key, text/plain
                // type, transfer encoding, a blank line, the value and CRLF.
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
                sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
                sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
                sb.append(LINEND);
                sb.append(entry.getValue());
                sb.append(LINEND);
            }
        }

        // getOutputStream opens the connection, so it gets the same attempt loop as connect.
        DataOutputStream outStream = null;
        // 连接失败尝试重连
        for (int i = 0; i < connections; i++) {
            try {
                outStream = new DataOutputStream(conn.getOutputStream());
                break;
            } catch (IOException e) {
                if (i == connections - 1) {
                    throw e;
                }
            }
        }

        // 发送请求参数
        outStream.write(sb.toString().getBytes());

        // -1 streams every file in files whole; any other value sends one chunk of the single file
        // starting at that offset.
        if (position == -1) {
            // 上传的文件部分
            if (files != null) {
                postFileNode(outStream, files, BOUNDARY);
            }
        } else {
            breakPointPostFileNode(outStream, uploadName, file, position, BOUNDARY);
        }

        // 请求结束标志
        byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
        outStream.write(end_data);
        outStream.flush();

        // 关闭流
        outStream.close();

        // 连接失败尝试重连
        for (int i = 0; i < connections; i++) {
            try {
                conn.connect();
                break;
            } catch (IOException e) {
                if (i == connections - 1) {
                    throw e;
                }
            }
        }

        return conn;
    }

    /**
     * 构建Post文件流
     * 
     * @param outStream 发送数据流
     * @param files 文件列表
     * @param BOUNDARY 边界标识
     * @throws IOException
     */
    private void postFileNode(DataOutputStream outStream, Map<String, File> files, String BOUNDARY) throws IOException {
        // The map key becomes the filename the server sees and the value is the local file read;
        // every part uses the field name "file".
        for (Entry<String, File> file : files.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            // filename是文件的名字，包含后缀名的 比如:abc.png
            sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey() + "\"" + LINEND);
            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
            sb.append(LINEND);
            outStream.write(sb.toString().getBytes());

            // 文件部分字节流
            FileInputStream fis = new FileInputStream(file.getValue());
            byte[] buffer = new byte[BUFFERSIZE];
            int len = 0;
            // Copies the whole file in 4096-byte reads, so large files are streamed rather than
            // held in memory.
            while ((len = fis.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            fis.close();
            outStream.write(LINEND.getBytes());
        }
    }

    /**
     * 构建Post文件流，断点续传
     * 
     * @param outStream 发送数据流
     * @param uploadName 上传文件时的文件名
     * @param file 被上传的文件
     * @param position 上传文件的位置
     * @param BOUNDARY 边界标识
     * @throws IOException
     */
    private void breakPointPostFileNode(DataOutputStream outStream, String uploadName, File file, long position,
            String BOUNDARY) throws IOException {
        // With a null file only the form fields and closing delimiter are sent.
        if (file != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            // filename是文件的名字，包含后缀名的 比如:abc.png
            sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + uploadName + "\"" + LINEND);
            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
            sb.append(LINEND);
            outStream.write(sb.toString().getBytes());

            // 文件部分字节流
            RandomAccessFile fileInStream = new RandomAccessFile(file, "r");
            // Starts reading at the offset breakPointUpload chose, which may be two bytes before
            // what the server already holds.
            fileInStream.seek(position);
            byte[] buffer = new byte[BUFFERSIZE];
            int len = 0;
            // 每次最多发送BREAKPOINTSIZE字节
            for (int i = 0; i < BREAKPOINTSIZE; i += BUFFERSIZE) {
                len = fileInStream.read(buffer);
                if (len == -1) {
                    break;
                } else {
                    outStream.write(buffer, 0, len);
                }
            }
            if (len == BUFFERSIZE && len != -1) {
                outStream.write(LINEND.getBytes());
            }
            fileInStream.close();

            // 上传结束必须发送\r\n
            outStream.write(LINEND.getBytes());
        }
    }

    /**
     * 文件上传方法,断点续传方法,并返回上传位置
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param uploadName 上传文件时的文件名
     * @param file 被上传的文件
     * @param isNewUpload 是否重新开始上传。true则从最开始上传，false则从续传。
     * @param handler 返回被上传文件的位置
     * @return -1 上传异常 0 上传完成，文件发送到服务端
     */
    public int breakPointUpload(String url, Map<String, String> params, String uploadName, File file,
            boolean isNewUpload, Handler handler) {
        // Returns -1 for a null, unreadable or non-regular file before any request is made.
        if (file == null || !file.canRead() || !file.isFile()) {// 文件路径不存在，文件读取流异常
            return -1;
        }

        // 获取服务器已上传的文件长度
        params.put("isLength", "true");
        params.put("fileName", uploadName);
        // -1 here means the length request failed or its reply was not a number.
        long serviceFileLength = getServiceFileLength(url, params);
        params.put("isLength", "false");

        // 通知服务端已有的文件长度
        Message msg = new Message();
        msg.what = 1;
        msg.obj = serviceFileLength;
        handler.sendMessage(msg);

        long i = 0;
        // i为本次上传的起始位置，取自服务端返回的已上传长度
        for (i = 0; i < file.length(); ) {
            // Polls once per second while paused; an interrupt is ignored and polling simply
            // continues.
            while (uploadStop) {
                // 暂停时每秒检查一次
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            if (uploadDestory) {// 销毁连接
                return -1;
            }

            // The server is told to start over only on the first pass, and only if i is still 0
            // then.
            if (i == 0 && isNewUpload) {
                params.put("isNewUpload", Boolean.toString(isNewUpload));
            } else {
                params.put("isNewUpload", Boolean.toString(false));
            }

            // Example for a 5,000-byte file: a server length of 1,000 gives i = 998, resending two
            // bytes; 5,000 or more returns 0 at once; 0 or 1 keeps i unchanged; -1 returns -1.
            if (serviceFileLength > -1) {
                i = serviceFileLength;
                // 未上传完时回退2个字节再继续上传
                if (i < file.length()) {
                    if (i > 1) {
                        i -= 2;
                    }
                } else {
                    return 0;
                }
            } else {
                return -1;
            }

            // position tells the server where this chunk's bytes begin in the file.
            params.put("position", Long.toString(i));

            HttpURLConnection conn = null;
            try {
                conn = connectByPostImpl(url, params, null, uploadName, file, i);
                try {
                    // The reply must be the server's new length as a number; an empty reply from a
                    // non-200 code raises NumberFormatException and the method returns -1.
                    serviceFileLength = Long.valueOf(responseString(conn));
                    // 通知服务端返回的已上传长度
                    msg = new Message();
                    msg.what = 1;
                    msg.obj = serviceFileLength;
                    handler.sendMessage(msg);
                } catch (NumberFormatException e) {
                    return -1;
                }
            } catch (IOException e) {
                return -1;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The loop ends once i reaches the file length. Example: i = 998 becomes 263,142,
            // which is at least 5,000, so the method returns 0 after that one chunk without asking
            // for the length again.
            i += BREAKPOINTSIZE;
        }
        // Also reached at once for an empty file, since the loop body never runs.
        return 0;
    }

    /**
     * 文件上传方法,断点续传方法，异步线程
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param uploadName 上传文件时的文件名
     * @param file 被上传的文件
     * @param isNewUpload 是否重新开始上传。true则从最开始上传，false则从续传。
     * @param handler 返回被上传文件的位置, -1 上传异常 0 上传完成，文件发送到服务端
     */
    public void asynBreakPointUpload(final String url, final Map<String, String> params, final String uploadName,
            final File file, final boolean isNewUpload, final Handler handler) {
        // The Handler gets what=1 progress messages during the transfer, then one final message
        // with what 0 and the result (-1 or 0) in arg1.
        Thread t = new Thread(new Runnable() {
            String url_ = url;

            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = breakPointUpload(url_, params, uploadName, file, isNewUpload, handler);
                handler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * 文件下载方法,断点续传方法
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param serviceFileName 服务端文件名
     * @param file 下载到此文件
     * @param isNewDownload 是否重新开始下载。true则从最开始下载，false则从续传。
     * @param handler 返回下载的当前位置
     * @return -1 下载异常 0 下载完成，文件下载到本地。
     */
    public int breakPointDownload(String url, Map<String, String> params, String serviceFileName, File file,
            boolean isNewDownload, Handler handler) {

        if (isNewDownload) {
            // A fresh download starts from an empty local file; the result of delete is ignored.
            file.delete();// 删除源文件
        }

        // 获取服务器上的文件长度
        params.put("isLength", "true");
        params.put("fileName", serviceFileName);
        // params is mutated as in breakPointUpload, so it must be a mutable, non-null map.
        long serviceFileLength = getServiceFileLength(url, params);
        params.put("isLength", "false");

        // 通知服务端文件长度
        Message msg = new Message();
        msg.what = 1;
        msg.obj = serviceFileLength;
        handler.sendMessage(msg);

        // A length of 0 or -1, meaning failure or an empty remote file, ends with -1.
        if (serviceFileLength > 0) {
            long fileSize;
            // examFileExist creates the parent directories and the file if missing, and needs
            // mounted external storage; if it returns false the loop ends and -1 is returned.
            while (examFileExist(file)) {
                // The local file length is the resume offset sent to the server.
                fileSize = file.length();// 文件已下载长度
                while (downloadStop) {
                    // 暂停时每秒检查一次
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                if (downloadDestory) {// 销毁连接
                    return -1;
                }
                // Once the local length reaches the server's length, the download reports 0.
                if (fileSize < serviceFileLength) {
                    params.put("position", Long.toString(fileSize));

                    HttpURLConnection conn = null;
                    try {
                        // Each request appends whatever body the server returns from position
                        // onward; the loop repeats until the local length catches up.
                        conn = connectByPost(url, params, null);
                        if (conn.getResponseCode() == 200) {
                            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                            RandomAccessFile fileOutStream = new RandomAccessFile(file, "rw");
                            // Seeking to the end makes every write an append to the bytes already
                            // downloaded.
                            fileOutStream.seek(file.length()); // 从已下载的位置继续写入
                            byte[] buffer = new byte[BUFFERSIZE];
                            int len = 0;
                            while ((len = bis.read(buffer)) != -1) {
                                fileOutStream.write(buffer, 0, len);
                            }
                            fileOutStream.close();
                            bis.close();

                            // 通知本次下载前的文件长度
                            msg = new Message();
                            msg.what = 1;
                            // Reports the length before this request's bytes were appended, not
                            // after.
                            msg.obj = fileSize;
                            handler.sendMessage(msg);
                        } else
                            return -1;
                    } catch (IOException e) {
                        return -1;
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                } else {
                    return 0;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * 文件下载方法,断点续传方法，异步线程
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @param serviceFileName 服务端文件名
     * @param file 下载到此文件
     * @param isNewDownload 是否重新开始下载。true则从最开始下载，false则从续传。
     * @param handler 返回下载的当前位置, -1 下载异常 0 下载完成，文件下载到本地
     */
    public void asynBreakPointDownload(final String url, final Map<String, String> params,
            final String serviceFileName, final File file, final boolean isNewDownload, final Handler handler) {
        Thread t = new Thread(new Runnable() {
            String url_ = url;

            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = breakPointDownload(url_, params, serviceFileName, file, isNewDownload, handler);
                handler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * 获取服务器上的文件长度
     * 
     * @param url 配置服务端接受url
     * @param params 向服务端传递的参数
     * @return -1 SocketTimeoutException 连接超时 ，IOException ，NumberFormatException
     */
    public long getServiceFileLength(String url, Map<String, String> params) {
        // The default -1 is returned for IOException and also for a null or empty reply, since
        // both make Long.valueOf throw NumberFormatException.
        long serviceFileLength = -1;
        try {
            // files is null, so the request body holds only the form fields, such as isLength and
            // fileName.
            serviceFileLength = Long.valueOf(connectByPostString(url, params, null));
        } catch (IOException e) {
        } catch (NumberFormatException e) {
        }
        return serviceFileLength;
    }

    /**
     * 获取服务器端返回的信息，并以字符串形式返回
     * 
     * @param conn 此connection已经和服务器端进行连接
     * @return String 返回获取的服务端字符信息
     * @throws IOException
     */
    private String responseString(HttpURLConnection conn) throws IOException {
        // 查询上传的返回值
        int res = conn.getResponseCode();
        // Characters are read one at a time from an unbuffered reader.
        StringBuilder sb2 = new StringBuilder();
        if (res == 200) {
            // Decoded with the encoding field, so an unsupported encoding name throws
            // UnsupportedEncodingException, which is an IOException.
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), encoding);
            int ch;
            // The reply is read as text in the request's encoding. A non-200 code gives an empty
            // string.
            while ((ch = in.read()) != -1) {
                sb2.append((char) ch);
            }
        }
        return sb2.toString();
    }

    /**
     * 检查文件目录是否存在且可写，不存在则创建
     */
    private boolean examFileDirExist(String Location) {
        boolean writeExist = false;
        // Returns false whenever external storage is not mounted, even for a path that is not on
        // it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A null parent means a bare file name, which is accepted without checks.
            if (Location == null) {
                return true;
            }
            File file = new File(Location);
            if (file.exists() && file.isDirectory() && file.canWrite()) {
                writeExist = true;
            } else {
                // mkdirs returns false when the directory already exists, so an existing directory
                // that cannot be written yields false.
                writeExist = file.mkdirs();
            }
        }
        return writeExist;
    }

    /**
     * 检查文件存在性，如果不存在默认创建新文件，返回文件是否创建正确
     */
    private boolean examFileExist(File file) {
        String location;
        boolean fileExist = false;
        boolean dirExist = false;
        // Fails unless the parent directory exists or can be created, and external storage is
        // mounted.
        location = file.getParent();
        dirExist = examFileDirExist(location);
        if (dirExist) {
            // An existing file counts as success without checking that it can be written.
            if (!file.exists()) {
                try {
                    fileExist = file.createNewFile();
                } catch (IOException e) {
                    return false;
                }
            } else {
                fileExist = true;
            }
        }
        return fileExist;
    }

}
