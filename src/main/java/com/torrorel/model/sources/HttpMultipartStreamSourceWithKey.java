/*
 * Logs in to an HTTP device with a challenge-response handshake, then reads a signed video stream
 * on a worker thread. connect starts a thread that runs run(), which fetches a challenge, cookie
 * and public key, derives a private key with HMAC-MD5, logs in, signs the media URL with that key
 * and a timestamp, and opens the stream. Frames from the chosen VideoDataInputStream go to
 * onReceiveSegment until disconnect clears playingFlag or the reader asks for reconnection. The
 * private key and cookie kept after login also sign the resolution and keep-alive requests, and a
 * lock guards the reader that run shares with the other methods.
 */
package com.torrorel.model.sources;

import android.util.Base64;

import com.jalsalor.media.VideoDecoder;
import com.jalsalor.utils.LogEx;
import com.torrorel.model.StreamSource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HttpMultipartStreamSourceWithKey extends StreamSource implements Runnable{
    /**
     * Set by connect and cleared by disconnect; the read loop in run exits once it is false.
     */
    private boolean playingFlag;
    /**
     * Worker thread running run(); null while stopped, so connect and disconnect each act only
     * once per start.
     */
    private Thread blinker;
    /**
     * Reader for the open stream; run reassigns, reads and closes it under _lock, and it is set to
     * null when run ends.
     */
    private VideoDataInputStream currentInputSource;
    /**
     * Private key derived during login in run; every later request is signed with it through
     * Hmac_md5.
     */
    private String _myPrivateKey = "";
    /**
     * uid cookie from the authentication reply, sent back on later requests.
     */
    private String _myCookie = "";
    /**
     * Starts at 0, so the first pass of the read loop always sends a keep-alive.
     */
    private long _lastKeepAliveTime = 0;
    final private ReentrantLock _lock = new ReentrantLock();
    /**
     * One fair permit, so only one run() works at a time; a thread started by a later connect
     * waits until the previous run releases it in its finally block.
     */
    private Semaphore available = new Semaphore(1, true);
    private VideoDecoder _codec = null;

    /**
     * Creates the decoder on first use and hands the same instance to every reader that takes one,
     * across reconnects.
     */
    private VideoDecoder fnGetCodec() {
        if ( _codec == null )
            _codec = new VideoDecoder();
        return _codec;
    }

    /**
     * Returns the HMAC-MD5 of the ASCII bytes of Message, keyed with the UTF-8 bytes of Key, as 32
     * upper-case hex digits, or null if encoding or key setup fails.
     */
    public static String Hmac_md5(String Message, String Key) {
        String hashedMAC = null;
        try {
            final String HASH = "HmacMD5";
            SecretKeySpec signingKey = new SecretKeySpec(Key.getBytes("UTF-8"), HASH);
            Mac mac = Mac.getInstance(HASH);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(Message.getBytes("ASCII"));

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < rawHmac.length; i++) {

                // Masking with 0xFF turns a negative byte into 0..255; byte -1 becomes 255 and
                // prints as ff.
                String hex = Integer.toHexString(0xFF & rawHmac[i]);

                // Pads single digits so each byte is two characters: 0x0A gives a, padded to 0a,
                // and upper-cased at the end to 0A.
                if (hex.length() == 1) {
                    hexString.append('0');
                }

                hexString.append(hex);
            }

            hashedMAC = hexString.toString().toUpperCase();

        } catch (UnsupportedEncodingException e) {
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return hashedMAC;
    }

    /**
     * Asks the device for a login challenge and parses the reply body as key=value lines. Returns
     * empty Properties on a non-200 status, an I/O error or a host mismatch, and run treats empty
     * as failure.
     */
    private Properties sendRequestAuth() {
        Properties props = new Properties();
        URL url;
        String strCameraURL = String.format("http://%s:%d/common/authentication.cgi?act=request&username=%s", _host, _port, _userName);
        try {
            url = new URL(strCameraURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            URL newUrl = urlConnection.getURL();
            // Only proceeds when the connection's URL still names the requested host; otherwise it
            // returns without sending.
            if (!(url.getHost().equals(newUrl.getHost()))) {
                urlConnection.disconnect();
            }
            else {
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Host", _host);
                urlConnection.setRequestProperty("X-Requested-with", "XMLHttpRequest");
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.setRequestProperty("Referter", _host);
                urlConnection.setRequestProperty("Connection", "keep-alive");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                urlConnection.setRequestProperty("User-Agent", "Android");
                urlConnection.connect();
                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    // run reads Challenge, Cookie and PublicKey from these properties.
                    props.load(urlConnection.getInputStream());
                    urlConnection.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Sends the computed login password with the challenge cookie as uid; run reads LoginResult
     * from the parsed reply, and empty Properties mean the request failed.
     */
    private Properties sendLoginAuth(String loginPassword, String Cookie, String pvKey) {
        Properties props = new Properties();
        URL url;

        String strCameraURL = String.format("http://%s:%d/common/authentication.cgi?act=login&username=%s&loginpassword=%s", _host, _port, _userName, loginPassword);

        try {
            url = new URL(strCameraURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Host", _host);
            urlConnection.setRequestProperty("X-Requested-with", "XMLHttpRequest");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Referter", _host);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("User-Agent", "Android");

            urlConnection.setRequestProperty("Cookie", "uid=" + Cookie);

            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if (code == 200) {
                props.load(urlConnection.getInputStream());
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Re-sends the path and query of header to this device, signed like the media URL: sid is the
     * HMAC of the timestamp followed by the path, e.g. time 12345 and path /a.cgi sign
     * 12345/a.cgi, and ts is that same timestamp. Returns true only on status 200.
     */
    private boolean sendRequestChangeResolution(String header)
    {
        boolean bRet = false;
        try {
            URL url = new URL(header);
            // user:password, or just user when the password is empty, Base64-encoded without line
            // breaks for Basic authorization.
            String crediential = String.format("%s%s%s", _userName, ("".equals(_password) ? "" : ":"), _password );
            crediential = Base64.encodeToString(crediential.getBytes(), Base64.NO_WRAP);

            String nowString = String.format("%d", System.currentTimeMillis());
            String orgChallenge = String.format("%s%s", nowString, url.getPath());
            String challenge = Hmac_md5(orgChallenge, _myPrivateKey);

            // Puts the credentials in the URL as well as the Authorization header, and keeps the
            // original query ahead of the sid and ts parameters.
            String filterString = String.format("http://%s:%s@%s:%d%s?%s&sid=%s&ts=%s",
                    _userName, _password, _host, _port, url.getPath(), url.getQuery(), challenge, nowString);
            URL bUrl = new URL(filterString);

            HttpURLConnection urlConnection = (HttpURLConnection) bUrl.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);

            String myCookie = String.format("Cookie: LANG=en_us; Cur_PvKey=%s; uid=%s", _myPrivateKey, _myCookie);
            urlConnection.setRequestProperty("Cookie", myCookie);
            urlConnection.setRequestProperty("Host", _host);
            urlConnection.setRequestProperty("Authorization", "Basic " + crediential);
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if (code == 200) {
                bRet = true;
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Pings the keep-alive endpoint with a signature over timestamp plus path and the uid cookie;
     * returns true on status 200, though run ignores the result.
     */
    private boolean sendRequestKeepAlive() {
        boolean bRet = false;

        String orgHeader = "/config/keepalive.cgi";
        String nowString = String.format("%d", System.currentTimeMillis());

        String orgChallenge = String.format("%s%s", nowString, orgHeader);
        String challenge = Hmac_md5(orgChallenge, _myPrivateKey);

        String header = String.format("http://%s:%d%s?sid=%s&ts=%s",
                _host, _port, orgHeader, challenge, nowString);

        try {
            URL bUrl = new URL(header);

            HttpURLConnection urlConnection = (HttpURLConnection) bUrl.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Host", _host);
            urlConnection.setRequestProperty("X-Requested-with", "XMLHttpRequest");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Referter", _host);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConnection.setRequestProperty("User-Agent", "Android");

            String myCookie = String.format("uid=%s", _myCookie);
            urlConnection.setRequestProperty("Cookie", myCookie);
            urlConnection.connect();

            int code = urlConnection.getResponseCode();
            if (code == 200) {
                bRet = true;
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Only sets the method and headers on the unopened connection; the request goes out when run
     * calls getResponseCode on it.
     */
    private void sendRequestMedia(HttpURLConnection urlConnection)
    {
        String crediential = String.format("%s%s%s", _userName, ("".equals(_password) ? "" : ":"), _password );
        crediential = Base64.encodeToString(crediential.getBytes(), Base64.NO_WRAP);

        try {
            String myCookie = String.format("Cookie: LANG=en_us; Cur_PvKey=%s; uid=%s", _myPrivateKey, _myCookie);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Cookie", myCookie);
            urlConnection.setRequestProperty("Host", _host);
            urlConnection.setRequestProperty("Authorization", "Basic " + crediential);
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            urlConnection.setRequestProperty("User-Agent", "Android");

        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLazyMode(boolean value) {
        super.setLazyMode(value);
        if (this.currentInputSource != null)
            currentInputSource.LazyMode =value;
    }
    @Override
    public void connect() {
        try {
            if (!playingFlag) {
                playingFlag = true;
                blinker = new Thread(this);
                blinker.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        try {
            if (blinker != null) {
                playingFlag = false;
                blinker.interrupt();
                blinker = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        boolean acquired = false;
        try {
            // Blocks until any earlier run has released the permit; acquired tells the finally
            // block whether to release it.
            available.acquire();
            acquired = true;

            Properties props;
            String cookie = "";
            String pvKey = "";

            props = sendRequestAuth();
            // An empty reply means the challenge request failed; the error is reported only if
            // disconnect has not already been called.
            if (props.size() == 0) {
                if (playingFlag) {
                    disconnect();
                    onError();
                }
                return;
            }

            String randomcode = "";
            String publickey = "";
            randomcode = props.getProperty("Challenge");
            cookie = props.getProperty("Cookie");
            publickey = props.getProperty("PublicKey");

            if(null == publickey)
                return;

            // The private key is derived from the public key and password, then used to sign the login challenge
            String orgPvKey = publickey + _password;
            // Two rounds of HMAC: pvKey is keyed on the public key plus password, and the login
            // password is the challenge signed again with pvKey, so the login request carries no
            // plain password.
            pvKey = Hmac_md5(randomcode, orgPvKey);
            String loginPassword = Hmac_md5(randomcode, pvKey);

            props = sendLoginAuth(loginPassword, cookie, pvKey);
            if (props.size() == 0) {
                if (playingFlag) {
                    disconnect();
                    onError();
                }
                return;
            }

            String loginResult = props.getProperty("LoginResult");
            // Any other LoginResult ends run without onError or onFinish.
            if (loginResult.equalsIgnoreCase("success")) {

                // Stored only after a successful login; sendRequestChangeResolution,
                // sendRequestKeepAlive and sendRequestMedia all sign or send with these values.
                _myPrivateKey = pvKey;
                _myCookie = cookie;

                URL url = new URL(this.ConnectionString);

                String nowString = String.format("%d", System.currentTimeMillis());
                String orgChallenge = String.format("%s%s", nowString, url.getPath());
                // Signs the timestamp followed by the media path, in the same form
                // sendRequestChangeResolution uses.
                String challenge = Hmac_md5(orgChallenge, _myPrivateKey);

                String filterString = String.format("http://%s:%s@%s:%d%s?%s&sid=%s&ts=%s",
                        _userName, _password, _host, _port, url.getPath(), url.getQuery(), challenge, nowString);
                URL bUrl = new URL(filterString);

                HttpURLConnection urlConnection = (HttpURLConnection) bUrl.openConnection();
                sendRequestMedia(urlConnection);

                // Sends the request prepared by sendRequestMedia; anything but 200 stops playback
                // and reports an error.
                int code = urlConnection.getResponseCode();
                if (code != 200) {
                    disconnect();
                    onError();
                    return;
                }

                // Swaps the reader under _lock, which the read loop and the cleanup also hold when
                // they touch it.
                _lock.lock();
                if (currentInputSource != null) {
                    currentInputSource.close();
                    currentInputSource = null;
                }

                if (currentInputSource == null) {
                    // Picks the reader by substrings of ConnectionString; every reader except
                    // MjpegInputStream shares the decoder from fnGetCodec.
                    if (this.ConnectionString.contains("airvideo")) currentInputSource = new iSapH264InputStream(urlConnection.getInputStream(),fnGetCodec());
                    else {
                        currentInputSource = this.ConnectionString.contains("H264") ? new DLinkH264InputStream(urlConnection.getInputStream(),fnGetCodec()) : new MjpegInputStream(urlConnection.getInputStream());
                    }
                }
                _lock.unlock();

                // ConfigString holds up to two request URLs separated by '|', e.g. A|B sends A
                // then B; empty parts are skipped, and clearing the field means each set value is
                // sent once.
                if (ConfigString != null) {
                    String[] config = ConfigString.split("\\|");
                    if (!config[0].isEmpty()) this.sendRequestChangeResolution(config[0]);
                    if (config.length > 1 && !config[1].isEmpty()) this.sendRequestChangeResolution(config[1]);
                    ConfigString = null;
                }

                // Each pass hands one frame to onReceiveSegment while holding _lock, then checks
                // whether the reader wants a reconnect.
                while (playingFlag && !Thread.currentThread().isInterrupted()) {
                    _lock.lock();
                    if (currentInputSource == null) {
                        _lock.unlock();
                        disconnect();
                        onError();
                        break;
                    }

                    onReceiveSegment(currentInputSource.getCurrentFrame());

                    if (! currentInputSource.IsNeedReconnect() ) {
                        _lock.unlock();
                    }
                    else
                    {
                        _lock.unlock();
                        // A reader asking for reconnection ends the loop with onError but without
                        // disconnect; the reader is still closed and onFinish still called below.
                        onError();
                        break;

                    }

                    long curTime = System.currentTimeMillis();
                    // Sends a keep-alive at most once every 120000 ms, two minutes, and only
                    // between frames.
                    if (curTime - _lastKeepAliveTime > 120000) {
                        sendRequestKeepAlive();
                        _lastKeepAliveTime = curTime;
                    }

                }

                _lock.lock();
                if (currentInputSource !=null ) currentInputSource.close();
                _lock.unlock();
                onFinish();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return ;
        }catch (MalformedURLException e) {
            e.printStackTrace();
            return ;
        } catch (ProtocolException e) {
            e.printStackTrace();
            return ;
        }catch (IOException e) {
            e.printStackTrace();
            return ;
        } catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            LogEx.e("", "HttpMultipartStreamWithKey OOM happens!");
            System.gc();

            onError();
        }
        finally {
            // Runs only for a thread that got the permit: releases every hold this thread has on
            // _lock, since an exception may leave it locked, then frees the permit for the next
            // run.
            if (acquired) {
                _lock.lock();
                currentInputSource = null;
                while (_lock.isHeldByCurrentThread()) _lock.unlock();
                available.release();
            }
        }

    }
}
