/*
 * Sends a serialized Java object to a server-side direct action over a plain socket using
 * HTTP/1.0, and reads one serialized object back as the answer. initConnectionSetting must run
 * first, because it derives _protocol, _host, _port and the action URL _url from an application
 * URL. responseToMessage refuses reentry and calls _responseToMessage. That method opens the
 * socket on demand, encodes the message once into _privateMessage, and writes the header from
 * _headerForMessageLength. It then lets _skipHeadersInResponse position the input at the body and
 * deserializes the reply through _AnswerFilter. The socket and stream fields are shared across
 * calls, and any failure clears them so the next attempt reconnects.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSSocketUtilities;
import com.brimemex.foundation._NSUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class D2WSADirectActionChannel {

    // Class constants
    public static final Class _CLASS = _NSUtilities._classWithFullySpecifiedName("com.brimemex.d2wsassistant.D2WSADirectActionChannel");

    /**
     * Used by initConnectionSetting when the application URL names no port, or a port of zero or
     * below.
     */
    private static final int _DefaultPort = 80;
    /**
     * _skipHeadersInResponse compares each response byte against these line-break values while it
     * looks for the blank line that ends the headers.
     */
    private static final int _Newline = '\n';
    private static final int _CarriageReturn = '\r';
    /**
     * Pause after each failed connect or exchange in _responseToMessage, before the next attempt.
     */
    private static final int FailureDelayMilliseconds = 10;
    // Answers hold only the framework's classes and the JDK's strings, numbers, collections and exceptions
    private static final ObjectInputFilter _AnswerFilter = ObjectInputFilter.Config.createFilter("com.brimemex.**;java.lang.*;java.util.*;java.math.*;java.sql.Timestamp;!*");
    /**
     * This content type text must appear somewhere in the response headers. _skipHeadersInResponse
     * looks for this default value, not for _EOJavaClientMimeType.
     */
    public static final String _EODefaultJavaClientMimeType = "x-eojavaclient-message";
    /**
     * Header prefix that is matched at the start of a response header line, in either case, to
     * find the body length.
     */
    public static final String _ContentLengthHeader = "content-length:";
    /**
     * Char copies of the two strings above, filled once in the static block so the byte-by-byte
     * header scan can index them directly.
     */
    private static final char _EODefaultJavaClientMimeTypeCharacters[];
    private static final char _LowercaseContentLengthHeaderCharacters[];
    private static final char _UppercaseContentLengthHeaderCharacters[];
    static {
        _EODefaultJavaClientMimeTypeCharacters = new char[_EODefaultJavaClientMimeType.length()];
        for(int i = 0; i < _EODefaultJavaClientMimeTypeCharacters.length; i++) {
            _EODefaultJavaClientMimeTypeCharacters[i] = _EODefaultJavaClientMimeType.charAt(i);
        }
        
        _LowercaseContentLengthHeaderCharacters = new char[_ContentLengthHeader.length()];
        _UppercaseContentLengthHeaderCharacters = new char[_ContentLengthHeader.length()];
        // The two case arrays differ only at letters, since '-' and ':' are the same in both. Each
        // position is checked against both arrays, so a mixed-case header such as Content-Length:
        // also matches.
        for(int i = 0; i < _ContentLengthHeader.length(); i++) {
            char character = _ContentLengthHeader.charAt(i);
            _LowercaseContentLengthHeaderCharacters[i] = Character.toLowerCase(character);
            _UppercaseContentLengthHeaderCharacters[i] = Character.toUpperCase(character);
        }
    }
    
    // Request types
    private static int _StandardPostRequest = 0;
    private static int _DirectActionGetRequestFullURL = 1;
    private static int _DirectActionGetRequestRelativeURL = 2;

    // Class variables
    public static String _EOJavaClientMimeType = _EODefaultJavaClientMimeType;

    // Private variables
    private String _applicationURL;
    private String _directActionClassName;
    private String _url;
    private String _protocol;
    private String _host;
    private int _port;
    /**
     * With _StandardPostRequest the encoded message goes out as a body with content headers. With
     * the two GET forms only the header is sent, carrying an absolute URL or a path-only URL.
     */
    private int _requestType = _StandardPostRequest;
    private Socket _socket;
    private InputStream _input;
    private OutputStream _output;
    /**
     * Holds the serialized request. It is reset and filled at most once per call, so retries
     * resend the same bytes.
     */
    private ByteArrayOutputStream _privateMessage = new ByteArrayOutputStream(256);
    /**
     * The thread currently inside responseToMessage, or null when no call is in progress. It is
     * read by _isWithinResponseToMessage and by the reentry log.
     */
    private Thread _lastThread = null;

    /**
     * Hook applied to the last I/O failure before _responseToMessage wraps it in a runtime
     * exception. Here it returns the exception unchanged; a subclass in this package can override
     * it to translate or replace it.
     */
    IOException _handleIOException(IOException exception) {
        return exception;
    }

    public static String _resolvedHostName(String hostname, String urlString) {
        if(hostname != null && (hostname.equals("localhost") || hostname.equals("127.0.0.1"))) {
            String localhostName = null;
            try {
                InetAddress localhost = InetAddress.getLocalHost();
                if(localhost != null) {
                    localhostName = localhost.getHostName();
                    if(localhostName != null)
                        if(localhostName.length() > 0)
                            hostname = localhostName;
                        else
                            localhostName = null;
                }
            }
            catch(UnknownHostException exception) {
                localhostName = null;
            }
            catch(SecurityException exception) {
                localhostName = null;
            }
            // localhostName ends up null on any lookup failure or empty result, and that is the
            // signal to log that the URL should name the host explicitly.
            if(localhostName == null && NSLog._debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 8192L))
                NSLog.err.appendln("Cannot retrieve name for local host, specify host name explicitly in URL " + urlString);
        }
        return hostname;
    }

    public void initConnectionSetting(String applicationURLString, String directActionClassName) {
        String applicationURLPath = null;
        // This compares references, not contents. Only the very same String objects skip the work;
        // equal but distinct strings parse the URL again.
        if(applicationURLString == _applicationURL && directActionClassName == _directActionClassName)
            return ;
        _applicationURL = applicationURLString;
        _directActionClassName = directActionClassName;
        if(_applicationURL != null)
            try {
                URL applicationURL = new URL(_applicationURL);
                _protocol = applicationURL.getProtocol();
                _port = applicationURL.getPort();
                applicationURLPath = applicationURL.getFile();
                // A bare host without a port is rejected with IllegalArgumentException. A bare
                // host with a port falls back to the default application path.
                if(applicationURLPath == null || applicationURLPath.equals("") || applicationURLPath.equals("/")) {
                    if(_port == -1)
                        throw new IllegalArgumentException("Please specify a full application URL (" + applicationURLString + " is not enough)");
                    applicationURLPath = "/cgi-bin/WebObjects/WebServicesAssistant.woa";
                } else
                if(applicationURLPath.indexOf(".woa") < 0) {
                    if(applicationURLPath.endsWith("/"))
                        applicationURLPath = applicationURLPath.substring(0, applicationURLPath.length() - 1);
                    applicationURLPath = applicationURLPath + ".woa";
                }
                // getPort returns -1 when the URL has no port. This turns that value, or zero,
                // into 80, so _port is positive from here on and the server_port header is always
                // written.
                if(_port <= 0)
                    _port = _DefaultPort;
                _host = _resolvedHostName(applicationURL.getHost(), applicationURLString);
                // Rebuilt from its parts so that the resolved host, the defaulted port and the
                // adjusted path all appear in _url.
                applicationURL = new URL(_protocol, _host, _port, applicationURLPath + "/wa/" + directActionClassName);
                _url = applicationURL.toString();
                if(NSLog._debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 8192L))
                    NSLog.debug.appendln("Direct action channel using URL " + _url);
            }
            catch(MalformedURLException exception) {
                throw NSForwardException._runtimeExceptionForThrowable(exception);
            }
    }

    /**
     * Connects through NSSocketUtilities with 5000 as its timeout argument. It then sets the read
     * timeout to Integer.MAX_VALUE milliseconds, about 24.8 days, so in practice reads wait for
     * the server. Because the method is public, a subclass can override it to change how
     * _openSocketToServer connects.
     */
    public Socket createSocket(String protocol, String hostName, int port) throws IOException {
        Socket result = NSSocketUtilities.getSocketWithTimeout(hostName, port, 5000);
        result.setSoTimeout(Integer.MAX_VALUE);
        return result;
    }

    /**
     * The input is wrapped in a BufferedInputStream because _skipHeadersInResponse relies on mark
     * and reset, which a plain InputStream does not support.
     */
    private void _openSocketToServer() throws IOException {
        _socket = createSocket(_protocol, _host, _port);
        _input = new BufferedInputStream(_socket.getInputStream());
        _output = _socket.getOutputStream();
    }

    /**
     * Closes input, output and socket in that order, ignores close errors, and nulls each field.
     * The null _socket is what makes the next pass of _responseToMessage reconnect.
     */
    private void cleanUpConnectionResources() {
        if(_input != null) {
            try {
                _input.close();
            }
            catch(IOException exception) { }
            _input = null;
        }
        if(_output != null) {
            try {
                _output.close();
            }
            catch(IOException exception) { }
            _output = null;
        }
        if(_socket != null) {
            try {
                _socket.close();
            }
            catch(IOException exception) { }
            _socket = null;
        }
    }

    /**
     * Makes at most four passes: numAttempts starts at 3, and the post-decrement test at 3, 2 and
     * 1 lets three more passes follow the first. A pass that fails with an I/O error sleeps and
     * continues. Once the loop ends, the first failure since the last successful connect is
     * rethrown as a runtime exception.
     */
    private Object _responseToMessage(String directActionMethodName, Serializable messageObject) {
        Object result = null;
        int numAttempts = 3;
        Throwable relevantException = null;
        boolean messageEncoded = false;
        // I/O failures are retried; an unknown host or any other error ends the attempts at once
        do {
            // Connects only when no socket is held, which is the case on the first call and after
            // any cleanup.
            if(_socket == null)
                try {
                    _openSocketToServer();
                    // A successful connect clears an earlier connect failure, so the exchange
                    // below runs on this pass.
                    relevantException = null;
                }
                catch(UnknownHostException exception) {
                    if(relevantException == null)
                        relevantException = exception;
                    break;
                }
                catch(IOException exception) {
                    if(relevantException == null)
                        relevantException = exception;
                    try {
                        Thread.sleep(FailureDelayMilliseconds);
                    }
                    catch(InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                catch(Throwable throwable) {
                    if(relevantException == null)
                        relevantException = throwable;
                    break;
                }
                finally {
                    // Any failure during the connect tears down partial state before the loop
                    // continues or stops.
                    if(relevantException != null)
                        cleanUpConnectionResources();
                }
            if(relevantException == null) {
                try {
                    // Encoding happens once per call; later passes resend the same bytes from
                    // _privateMessage.
                    if(!messageEncoded) {
                        _privateMessage.reset();
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(_privateMessage);
                        objectOutputStream.writeObject(messageObject);
                        objectOutputStream.close();
                        _privateMessage.flush();
                        messageEncoded = true;
                    }
                    if(NSLog._debugLoggingAllowedForLevelAndGroups(3, 8192L))
                        NSLog.debug.appendln("\n*** Sending message:" + directActionMethodName);
                    // The header text is turned into bytes with getBytes(), so it uses the
                    // platform default charset.
                    _output.write(_headerForMessageLength(_privateMessage.size(), directActionMethodName).getBytes());
                    if(_requestType == _StandardPostRequest)
                        _privateMessage.writeTo(_output);
                    // Leaves _input at the first byte of the body, or throws an IOException that
                    // takes the retry path below.
                    _skipHeadersInResponse(_input);
                    ObjectInputStream objectInputStream = new ObjectInputStream(_input);
                    objectInputStream.setObjectInputFilter(_AnswerFilter);
                    try {
                        result = objectInputStream.readObject();
                    }
                    catch(ClassNotFoundException e) {
                        // An answer whose class cannot be loaded yields null instead of a retry. A
                        // class rejected by the filter behaves differently: it raises an
                        // InvalidClassException, which is an IOException and so takes the retry
                        // path.
                        NSLog.debug.appendln("\n*** ClassNotFoundException for received object:" + e);
                        result = null;
                    }
                    objectInputStream.close();
                }
                catch(IOException exception) {
                    if(relevantException == null)
                        relevantException = exception;
                    // Dropping the connection makes the next pass reconnect and resend the whole
                    // request.
                    cleanUpConnectionResources();
                    try {
                        Thread.sleep(FailureDelayMilliseconds);
                    }
                    catch(InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                if(NSLog._debugLoggingAllowedForLevelAndGroups(3, 8192L))
                    NSLog.debug.appendln("\n*** Receiving message:" + result);
                return result;
            }
        } while(numAttempts-- > 0);
        // Reached only after a break or after the last pass, so relevantException holds the
        // failure that ended the loop.
        if(relevantException == null)
            throw new IllegalStateException("Internal error (should never happen)");
        if(NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 8192L))
            NSLog.debug.appendln(relevantException);
        if(relevantException instanceof IOException)
            relevantException = _handleIOException((IOException)relevantException);
        if(relevantException != null)
            throw NSForwardException._runtimeExceptionForThrowable(relevantException);
        else
            return null;
    }

    boolean _isWithinResponseToMessage() {
        return _lastThread != null;
    }

    /**
     * Sends message to the direct action actionName under the URL set by initConnectionSetting and
     * returns the decoded answer, which may be null. A call made while _lastThread is set, whether
     * from the same thread or another, fails at once with IllegalStateException. The finally block
     * clears the marker even when _responseToMessage throws, so a failed call does not block later
     * ones.
     */
    public Object responseToMessage(String actionName, Serializable message) {
        Object result = null;
        if(_isWithinResponseToMessage()) {
            IllegalStateException exception = new IllegalStateException("Reentered responseToMessage()");
            if(NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 16L)) {
                NSLog.debug.appendln("Reentered responseToMessage!");
                NSLog.debug.appendln("Last thread: " + _lastThread);
                NSLog.debug.appendln("Reentering thread: " + Thread.currentThread());
                NSLog.debug.appendln(exception);
            }
            throw exception;
        }
        _lastThread = Thread.currentThread();
        try {
            result = _responseToMessage(actionName, message);
        }
        finally {
            _lastThread = null;
        }
        return result;
    }

    private String _headerForMessageLength(int messageLength, String directActionMethodName) {
        StringBuffer result = new StringBuffer(256);
        result.append(_requestType == _StandardPostRequest ? "POST " : "GET ");
        // The relative form sends only the path of _url; if _url cannot be parsed, the full string
        // is sent instead.
        if(_requestType == _DirectActionGetRequestRelativeURL)
            try {
                URL url = new URL(_url);
                result.append(url.getFile());
            }
            catch(MalformedURLException exception) {
                result.append(_url);
            }
        else
            result.append(_url);
        result.append("/" + directActionMethodName);
        result.append(" HTTP/1.0");
        result.append("\r\nconnection: keep-alive");
        if(_host != null) {
            result.append("\r\nserver_name: ");
            result.append(_host);
            if(_port > 0) {
                result.append("\r\nserver_port: ");
                result.append(_port);
            }
        }
        if(_requestType == _StandardPostRequest) {
            result.append("\r\ncontent-type: ");
            result.append(_EOJavaClientMimeType);
            result.append("\r\ncontent-length: ");
            result.append(messageLength);
        }
        // The empty line ends the header block, and the body follows directly.
        result.append("\r\n\r\n");
        if(NSLog._debugLoggingAllowedForLevelAndGroups(3, 8192L))
            NSLog.debug.appendln("\n*** Header:" + result);
        return result.toString();
    }

    /**
     * Reads up to and including the blank line that ends the response headers and leaves the
     * stream just after it. Along the way it watches for the content type text anywhere in the
     * headers, and for a content-length header at the start of a line. If the stream ends before
     * the blank line, it throws an IOException.
     */
    private void _skipHeadersInResponse(InputStream inputstream) throws IOException {
        // The buffer holds at least 1024 bytes and at least what the stream has already buffered.
        // mark uses the same size, so reset stays valid across one full read.
        int bufferSize = inputstream.available();
        if(bufferSize < 1024) {
            bufferSize = 1024;
        }
        byte[] buffer = new byte[bufferSize];
        StringBuffer contentLengthStringBuffer = null;
        
        int skipCount = 0;
        int count = 0;

        int lineIndex = 0;
        int contentLengthIndex = 0;
        int emtIndex = 0;
        
        boolean readingContentLength = false;
        boolean seenContentLength = false;
        boolean seenEmt = false;
        
        // skipCount counts newlines seen with only carriage returns between them; two in a row
        // mark the end of the headers.
        while(skipCount < 2 && count >= 0) {
            inputstream.mark(bufferSize);
            count = inputstream.read(buffer);
            if(count < 0) {
                throw new IOException("No input on stream");
            }
            else {
                int i;
                for(i = 0; i < count && skipCount < 2; i++) {
                    char character = (char)buffer[i];
                    // A carriage return restarts all per-line matching but leaves skipCount alone,
                    // so both \n\n and \r\n\r\n end the headers.
                    if(character == _CarriageReturn) {
                        lineIndex = 0;
                        contentLengthIndex = 0;
                        emtIndex = 0;
                        readingContentLength = false;
                    }
                    else if(character == _Newline) {
                        skipCount++;
                        lineIndex = 0;
                        contentLengthIndex = 0;
                        emtIndex = 0;
                        readingContentLength = false;
                    } else {
                        // Any other byte breaks a run of newlines.
                        skipCount = 0;

                        // Once the content type has been seen, matching stops, because
                        // contentLength is used only in the error branch below.
                        if(!seenEmt) {
                            if(character == _EODefaultJavaClientMimeTypeCharacters[emtIndex]) {
                                emtIndex++;
                                seenEmt = emtIndex == _EODefaultJavaClientMimeTypeCharacters.length;
                            } else {
                                emtIndex = 0;
                            }
                            
                            if(!seenContentLength) {
                                // lineIndex equals contentLengthIndex only while every byte of
                                // this line so far has matched. The header is therefore recognized
                                // only at the start of a line, in any mix of case.
                                if(lineIndex == contentLengthIndex && (character == _LowercaseContentLengthHeaderCharacters[contentLengthIndex] || character == _UppercaseContentLengthHeaderCharacters[contentLengthIndex])) {
                                    contentLengthIndex++;
                                    seenContentLength = contentLengthIndex == _LowercaseContentLengthHeaderCharacters.length;
                                    if(seenContentLength) {
                                        readingContentLength = true;
                                    }
                                }
                            } else if(readingContentLength) {
                                // After the header name, every byte above the space character up
                                // to the line end is collected. For content-length: 512 this
                                // gathers 512.
                                if (contentLengthStringBuffer == null) {
                                    contentLengthStringBuffer = new StringBuffer(16);
                                }
                                if(character > 32) {
                                    contentLengthStringBuffer.append(character);
                                }
                            }
                        }
                        lineIndex++;
                    }
                }

                // The scan stopped right after the second newline, with i one past it. reset
                // rewinds to the mark, and skip moves forward exactly those i bytes, placing the
                // stream at the body.
                if(skipCount == 2) {
                    inputstream.reset();
                    inputstream.skip(i);
                }
            }
        }

        // A response without the content type text is read as an error page and always ends in an
        // IOException, which _responseToMessage treats as a failed attempt. A missing or
        // unparsable content-length throws at once.
        if (! seenEmt) {
            int contentLength = -1;
            if (contentLengthStringBuffer != null) {
                try {
                    contentLength = Integer.parseInt(new String(contentLengthStringBuffer));
                } catch (NumberFormatException nfe) {
                    contentLength = -1;
                }
            }
            if (contentLength == -1) {
                throw new IOException("Missing content-length header");
            }
            StringBuffer stringBuffer = new StringBuffer(64);
            // The very large starting count marks that no text has been written yet. The first
            // visible character then gets a single space, and two or more whitespace bytes between
            // later text become '; '. Tag contents are dropped and tags do not count as
            // whitespace. For <p>Error</p>\n\n<p>x</p> the text becomes ' Error; x'.
            int whitespaceCount = 99999;
            boolean inTag = false;
            int totalCount = 0;
            count = 1;
            // Reads until the stream ends or at least contentLength bytes have arrived. A last
            // read that goes past that length is still included in the text.
            while (count > 0 && totalCount < contentLength) {
                count = inputstream.read(buffer);
                totalCount += count;
                for (int i = 0; i < count; i++) {
                    char character = (char)buffer[i];
                    if (character == '<') {
                        inTag = true;
                    } else if (character == '>') {
                        inTag = false;
                    } else if (! inTag && character <= 32) {
                        whitespaceCount++;
                    } else if (! inTag) {
                        if (whitespaceCount > 1 && whitespaceCount < 99999) {
                            stringBuffer.append("; ");
                        } else if (whitespaceCount > 0) {
                            stringBuffer.append(" ");
                        }
                        whitespaceCount = 0;
                        stringBuffer.append(character);
                    }
                }
            }
            if (stringBuffer.length() > 0) {
                throw new IOException("The response from the server was invalid (there may have been an exception): " + new String(stringBuffer));                        
            } else {
                throw new IOException("The response from the server was invalid");                        
            }
        }
        
        // The loop above exits only with skipCount at 2, since end of stream throws first. This
        // check restates that invariant.
        if (skipCount != 2) {
            throw new IllegalStateException("Corrupted input stream");
        }
    }

}
