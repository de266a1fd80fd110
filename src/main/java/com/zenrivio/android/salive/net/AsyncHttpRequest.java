/*
 * Wraps an HTTP request whose response arrives through a callback on another thread. setUrl parses
 * and stores the target. send chooses GET or POST from the body, fixes the matching headers, and
 * hands itself and a fresh response delegate to the connection handler. receive blocks on that
 * delegate until it reports completion, then copies bytes from an in-memory copy of the response
 * body. A read-write lock guards the request fields: setters and send take the write lock, while
 * getters and serialization take the read lock. The inner delegate signals completion on its own
 * monitor, so the expected order is setUrl, send, then repeated receive calls.
 */
package com.zenrivio.android.salive.net;

import com.intel.android.log.Logger;
import com.zenrivio.android.salive.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AsyncHttpRequest extends HttpRequest
{
    private static final String TAG = "AsyncHttpRequest";
    /**
     * Reentrant, so send can call setMethod and setHeaderField while already holding the write
     * lock, and a write-lock holder can also take the read lock for getters.
     */
    private final ReentrantReadWriteLock rwl;
    /**
     * Created by send and cleared by receive once the response or error is handled; while it is
     * null, receive skips waiting and only reads from responseReader.
     */
    private AsyncHttpDelegateImpl asyncResponseDelegate = null;

    /**
     * Receives the handler's outcome; isComplete and error are read by receive only while holding
     * this object's monitor.
     */
    private class AsyncHttpDelegateImpl implements IHttpAsyncResponseDelegate
    {
        /**
         * Set only by onException; receive turns a non-null value into a -1 result.
         */
        private Exception error;
        /**
         * Stays true once set; receive loops on it rather than on wakeups alone.
         */
        private boolean isComplete = false;

        @Override
        public void onException(Exception pE)
        {
            synchronized(this)
            {
                error = pE;
                isComplete = true;
                // Wakes any thread parked in receive's wait loop on this delegate.
                notifyAll();
            }
        }

        @Override
        public void onResponseRecieved(HttpResponse response)
        {
            synchronized(this)
            {
                try
                {
                    // The outer response fields are written under this delegate's monitor, not
                    // under rwl.
                    AsyncHttpRequest.this.response = response;
                    AsyncHttpRequest.this.responseReader = null;
                    // Only a 200 status gets a body reader; any other status leaves responseReader
                    // null, so receive then returns 0 bytes.
                    if(AsyncHttpRequest.this.response != null && response.getStatus() == 200)
                    {
                        AsyncHttpRequest.this.responseReader = new ByteArrayInputStream(response.getBodyAsBytes());
                    }
                }
                finally
                {
                    // Runs even if getBodyAsBytes throws, so a waiting receive is always released.
                    isComplete = true;
                    notifyAll();
                }
            }
        }
    }

    public AsyncHttpRequest(IHttpConnectionHandler pConnectionHandler,
            int pConnectionTimeout, int pConnectionReadTimeout)
    {
        super(pConnectionHandler, pConnectionTimeout, pConnectionReadTimeout);
        rwl = new ReentrantReadWriteLock();
    }

    /**
     * Encodes the text from getMethodAndHeadersAsString; taking the read lock again inside that
     * call is allowed because read locks are reentrant.
     */
    private byte[] getMethodAndHeadersAsBytes() throws UnsupportedEncodingException
    {
        try
        {
            rwl.readLock().lock();

            String methodHeaders = getMethodAndHeadersAsString();
            byte[] methodHeadersAsBytes = methodHeaders.getBytes("ISO_8859_1");
            return methodHeadersAsBytes;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    private String getMethodAndHeadersAsString()
    {
        try
        {
            rwl.readLock().lock();

            StringBuffer reqString = new StringBuffer();
            // The request line is the method, path and HTTP version separated by single spaces;
            // each header follows on its own CRLF-terminated line.
            reqString.append(method).append(" ").append(requestPath).append(" ").append(getHttpVersion()).append("\r\n");

            for (HttpHeaderField field : getHeaders())
            {
                reqString.append(field.toString()).append("\r\n");
            }

            //add one more CRLF
            reqString.append("\r\n");

            return reqString.toString();
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    /**
     * Requires an http or https protocol, a non-empty host and path, and a port from 0 to 65534.
     */
    private boolean isValidRequest()
    {
        return requestProtocol != null && (requestProtocol.equalsIgnoreCase("http") || requestProtocol.equalsIgnoreCase("https"))
            && requestHost != null && requestHost.length() > 0 && requestPath != null && requestPath.length() > 0 && requestPort > -1 && requestPort < 65535;
    }

    /**
     * Rebuilds the query by splitting on '&', decoding each key and value with customUrlDecoder,
     * and re-encoding them with URLEncoder. Parts with no '=' are dropped, so "flag&x=1" keeps
     * only the x pair. Null or empty input, or any exception along the way, returns the input
     * unchanged.
     */
    private String sanitizeQueryEncoding(String pQuery)
    {
        String cleanedQuery = pQuery;
        if(pQuery != null && pQuery.length() != 0)
        {
            List<GenericPair<String, String>> kvPairs = new ArrayList<GenericPair<String,String>>();

            // let's break apart the query...
            try
            {
                String[] keyValuePairs = pQuery.split("&");
                for (String string : keyValuePairs)
                {
                    // Splits at the first '=' only, so any later '=' stays in the value.
                    int splitIndex = string.indexOf("=");
                    // skip parts without a '=' separator
                    if (splitIndex != -1)
                    {
                        String key = string.substring(0, splitIndex);
                        String value = string.substring(splitIndex + 1);
                        GenericPair<String, String> kvPair = new GenericPair<String, String>(customUrlDecoder(key, "UTF-8"), customUrlDecoder(value, "UTF-8"));
                        kvPairs.add(kvPair);
                    }
                }

                StringBuilder buffer = new StringBuilder();
                String value, key;
                final int size = kvPairs.size();
                final int lastElementIndex = size - 1;
                for(int i = 0; i < size; i++)
                {
                    GenericPair<String, String> current = kvPairs.get(i);
                    // A null key or value becomes an empty string rather than the text "null".
                    key = current.getVal1() == null ? "" : URLEncoder.encode(current.getVal1(), "UTF-8");
                    value = current.getVal2() == null ? "" : URLEncoder.encode(current.getVal2(), "UTF-8");
                    buffer.append(key).append("=").append(value);
                    // Adds the separator between pairs but not after the last one.
                    if(i < lastElementIndex)
                    {
                        buffer.append("&");
                    }
                }
                cleanedQuery = buffer.toString();
            }
            catch(Exception e)
            {
                // keep the original query
            }
        }

        return cleanedQuery;
    }

    /**
     * With no reader, nothing is cleared and response is kept. If close throws an IOException, the
     * method returns early, but the finally block still nulls both fields.
     */
    @Override
    public void close()
    {
        if (responseReader != null)
        {
            try
            {
                responseReader.close();
            }
            catch (IOException e)
            {
                return;
            }
            finally
            {
                response = null;
                responseReader = null;
            }
        }
    }

    @Override
    public String getBodyAsString()
    {
        try
        {
            rwl.readLock().lock();
            if(body == null)
            {
                return null;
            }
            String bodyString = null;
            try
            {
                bodyString = new String(body, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                // UTF-8 is always supported on the Java platform; rethrow passes any exception on
                // unchecked without wrapping it.
                throw rethrow(e);
            }
            return bodyString;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public byte[] getBodyBytes()
    {
        try
        {
            rwl.readLock().lock();
            return body;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public int getBodyBytesCount()
    {
        try
        {
            rwl.readLock().lock();
            return body == null ? 0 : body.length;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String[] getCookies()
    {
        // The header values are gathered before the read lock is taken; the lock only surrounds
        // the return.
        String[] cookies = getHeaderValues("Cookie", getHeaders());
        try
        {
            rwl.readLock().lock();
            return cookies;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    /**
     * Counts the headers as ISO_8859_1 bytes, joined by CRLF with no trailing CRLF. For example,
     * headers whose texts are 7 and 4 characters long give 7 + 2 + 4 = 13. A null or empty list
     * gives 0.
     */
    @Override
    public int getHeaderBytesCount() throws UnsupportedEncodingException
    {
        try
        {
            rwl.readLock().lock();
            if(headers == null || headers.isEmpty())
            {
                return 0;
            }

            StringBuilder bldr = new StringBuilder();
            int size = headers.size();
            for(int i = 0; i < size; i++)
            {
                bldr.append(headers.get(i).toString());
                if(i < size - 1)
                {
                    bldr.append("\r\n");
                }
            }

            // This charset encodes one byte per character.
            byte[] bytes = bldr.toString().getBytes("ISO_8859_1");
            return bytes.length;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getHeaderValueByName(String pName)
    {
        try
        {
            rwl.readLock().lock();
            return super.getHeaderValueByName(pName);
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public List<HttpHeaderField> getHeaders()
    {
        try
        {
            rwl.readLock().lock();
            // Returns a read-only view over the live list rather than a copy, so later header
            // changes show through it.
            return headers == null ? null : Collections.unmodifiableList(headers);
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getHost()
    {
        try
        {
            rwl.readLock().lock();
            // Reads the Host header written by setUrl or setHeaderField, not the parsed
            // requestHost field.
            return getHeaderValueByName("Host");
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getMethod()
    {
        try
        {
            rwl.readLock().lock();
            return method;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    /**
     * Builds the same text as getMethodAndHeadersAsString without holding rwl across the whole
     * build, then appends the body decoded as UTF-8 when it is non-empty.
     */
    @Override
    public String getRawRequest()
    {
        StringBuffer reqString = new StringBuffer();
        reqString.append(method).append(" ").append(requestPath).append(" ").append(getHttpVersion()).append("\r\n");

        for (HttpHeaderField field : getHeaders())
        {
            reqString.append(field.toString()).append("\r\n");
        }

        //add one more CRLF
        reqString.append("\r\n");

        if(getBodyBytesCount() > 0)
        {
            reqString.append(getBodyAsString());
        }

        return reqString.toString();
    }

    @Override
    public String getReferer()
    {
        try
        {
            rwl.readLock().lock();
            return getHeaderValueByName("Referer");
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getRequestPath()
    {
        try
        {
            rwl.readLock().lock();
            return requestPath;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getRequestQuery()
    {
        try
        {
            rwl.readLock().lock();
            return requestQuery;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getRequestURI()
    {
        try
        {
            rwl.readLock().lock();
            return requestURI;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public HttpResponse getResponse()
    {
        try
        {
            rwl.readLock().lock();
            return response;
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public String getUserAgent()
    {
        try
        {
            rwl.readLock().lock();
            return getHeaderValueByName("User-Agent");
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public boolean isAsynchronous()
    {
        return true;
    }

    /**
     * Waits for the pending response or error first. It returns -1 on a reported error and 0 if
     * interrupted while waiting. Otherwise it returns the count from reading the buffered body
     * into pReceiveData: 0 when there is no reader or the array is null or empty, and -1 once the
     * body is exhausted.
     */
    @Override
    public int receive(byte[] pReceiveData)
    {
        int bytesRead = 0;
        //check for error from the async delegate first and notify up
        if(asyncResponseDelegate != null)
        {
            synchronized (asyncResponseDelegate)
            {
                // Loops so that a wakeup arriving before onResponseRecieved or onException has run
                // does not end the wait early.
                while(!asyncResponseDelegate.isComplete)
                {
                    try
                    {
                        asyncResponseDelegate.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // keep the delegate so a later call waits again
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored and the delegate kept, so the next
                        // receive call waits again.
                        return 0;
                    }
                }
                try
                {
                    if(asyncResponseDelegate.error != null)
                    {
                        String msg = "Error while recieving response from AsyncDelegate, delegate reported error requestUri: " + requestURI;
                        if(Logger.isLoggable(TAG, android.util.Log.ERROR))
                        {
                            Log.e(msg, asyncResponseDelegate.error);
                        }
                        // The finally block below still clears the delegate, so a later call reads
                        // from responseReader instead of reporting the error again.
                        return -1;
                    }
                }
                finally
                {
                    // Clearing the delegate after completion lets later receive calls go straight
                    // to reading the buffered body.
                    asyncResponseDelegate = null;
                }
            }
        }

        if(pReceiveData != null && pReceiveData.length != 0)
        {
            try
            {
                rwl.readLock().lock();
                if(responseReader != null)
                {
                    // ByteArrayInputStream.read fills at most pReceiveData.length bytes and
                    // returns -1 at the end of the body.
                    bytesRead = responseReader.read(pReceiveData);
                }
            }
            catch (IOException e)
            {
                String msg = "Error while recieving response bytes from " + TAG + ", requestUri: " + requestURI;
                if(Logger.isLoggable(TAG, android.util.Log.ERROR))
                {
                    Log.e(msg, e);
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }

        return bytesRead;
    }

    /**
     * Does nothing unless isValidRequest passes. A non-null body turns the request into a
     * form-encoded POST with a matching length header, and a null body turns it into a GET without
     * body headers. The request is then handed to the connection handler along with a new delegate
     * that later unblocks receive.
     */
    @Override
    public void send(byte[] pSendData)
    {
        try
        {
            rwl.writeLock().lock();// gets write lock
            if(isValidRequest())
            {
                // The delegate is created before any other step so that the catch block below can
                // report a failure through it.
                asyncResponseDelegate = new AsyncHttpDelegateImpl();
                body = pSendData;

                if(body != null)
                {
                    // setMethod and setHeaderField take the write lock again; this works because
                    // the lock is reentrant for the same thread.
                    setMethod("POST");
                    setHeaderField("Content-Type", "application/x-www-form-urlencoded");
                    setHeaderField("Content-length", Integer.toString(body.length));
                }
                else
                {
                    setMethod("GET");
                    if(headers != null)
                    {
                        // An explicit iterator is used so headers can be removed during the loop
                        // without a ConcurrentModificationException.
                        for(Iterator<HttpHeaderField> iterator = headers.iterator(); iterator.hasNext(); )
                        {
                            final String name = iterator.next().getHeaderName();
                            if(name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-length"))
                            {
                                iterator.remove();
                            }
                        }
                    }
                }

                HttpConnectionParameters connectionParams = new HttpConnectionParameters(requestHost,
                                                                                         requestPort,
                                                                                         connectionTimeoutMilliseconds,
                                                                                         connectionReadTimeoutMilliseconds,
                                                                                         requestProtocol.equalsIgnoreCase("https"));
                // The handler gets this request together with the delegate; receive blocks until
                // that delegate's onResponseRecieved or onException runs.
                connectionHandler.delegateAsynchResponse(this, connectionParams, asyncResponseDelegate);
            }
        }
        catch(Exception e)
        {
            String errMsg = "Error in " + TAG + " while trying to process request for: " + requestURI;
            if(Logger.isLoggable(TAG, android.util.Log.ERROR))
            {
                Log.e(errMsg, e);
            }
            if(asyncResponseDelegate != null)
            {
                // Marks the delegate complete with the error, so a later receive returns -1
                // instead of waiting forever.
                asyncResponseDelegate.onException(e);
            }
        }
        finally
        {
            rwl.writeLock().unlock();// release the lock
        }
    }

    @Override
    public byte[] serialize()
    {
        try
        {
            rwl.readLock().lock();
            ByteArrayOutputStream combinedByteArrayStream = new ByteArrayOutputStream();
            byte[] methodHeadersAsBytes = getMethodAndHeadersAsBytes();
            combinedByteArrayStream.write(methodHeadersAsBytes);
            if(body != null && body.length > 0)
            {
                combinedByteArrayStream.write(body);
            }

            return combinedByteArrayStream.toByteArray();
        }
        catch(IOException e)
        {
            throw rethrow(e);
        }
        finally
        {
            rwl.readLock().unlock();
        }
    }

    @Override
    public void setHeaderField(String pHeaderFieldName, String pHeaderFieldValue)
    {
        try
        {
            // Blank names or values are ignored. Otherwise any existing header with the same name,
            // compared without regard to case, is removed first, so each name appears at most
            // once.
            rwl.writeLock().lock();// gets write lock
            if(pHeaderFieldName != null && pHeaderFieldName.trim().length() != 0
               && pHeaderFieldValue != null && pHeaderFieldValue.trim().length() != 0)
            {
                if(headers == null)
                {
                    headers = new ArrayList<HttpHeaderField>();
                }
                else
                {
                    Iterator<HttpHeaderField> iterator = headers.iterator();
                    while (iterator.hasNext())
                    {
                        if(iterator.next().getHeaderName().equalsIgnoreCase(pHeaderFieldName))
                        {
                            iterator.remove();
                        }
                    }
                }

                headers.add(new HttpHeaderField(pHeaderFieldName, pHeaderFieldValue));
            }
        }
        finally
        {
            rwl.writeLock().unlock(); // release the lock
        }
    }

    @Override
    public void setMethod(String method)
    {
        try
        {
            rwl.writeLock().lock();// gets write lock
            if(method != null)
            {
                // Methods other than GET or POST, in any case, leave the current method unchanged.
                if(method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST"))
                {
                    this.method = method;
                }
            }
        }
        finally
        {
            rwl.writeLock().unlock(); // release the lock
        }
    }

    /**
     * Stores the parts of a URL with an http or https protocol, a non-empty host and an acceptable
     * port, then sets the Host header. A URL with another protocol or an empty host leaves the
     * earlier state untouched. A parse exception resets every request field and clears the
     * headers.
     */
    @Override
    public void setUrl(String url)
    {
        if(url == null)
        {
            return;
        }

        try
        {
            rwl.writeLock().lock();// gets write lock
            URL sUrl = new URL(url);
            String protocol = sUrl.getProtocol();
            String host = sUrl.getHost();
            int port = sUrl.getPort();
            if(protocol != null && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
                    && host != null && host.length() > 0 && port > -2 && port <= 65535)
            {
                requestURI = sUrl.toString();
                requestHost = host;
                requestProtocol = protocol.toLowerCase();
                if(port == -1)
                {
                    requestPort = requestProtocol.equals("http") ? 80 : 443;
                }
                else
                {
                    requestPort = port;
                }

                String path = sUrl.getFile();
                if(path != null && path.length() != 0)
                {
                    requestPath = path;
                }
                else
                {
                    requestPath = "/";
                }

                String query = sUrl.getQuery();
                requestQuery = sanitizeQueryEncoding(query);

                // at this point, we're good to set the host field
                setHeaderField("Host", host);
            }
        }
        catch (Exception e)
        {
            // Resetting the fields to null and the port to -1 makes isValidRequest fail, so a
            // later send does nothing.
            requestURI = null;
            requestProtocol = null;
            requestQuery = null;
            requestPath = null;
            requestHost = null;
            requestPort = -1;
            if(headers != null)
            {
                headers.clear();
            }
        }
        finally
        {
            rwl.writeLock().unlock(); // release the lock
        }
    }

    @Override
    public String toString()
    {
        StringBuilder bldr = new StringBuilder();
        bldr.append("URI: ").append(requestURI);
        bldr.append(" || PORT: ").append(requestPort);
        bldr.append(" || Method: ").append(method);
        // Holds the index of the last header: with 3 headers it is 2, so items 0 and 1 get a ';'
        // and item 2 ends the list. An empty or null list gives -1, and the section is skipped.
        final int size = headers == null ? -1 : headers.size() - 1;
        if(size >= 0)
        {
            bldr.append(" || Headers: ");
            for(int i = 0; i < size; i++)
            {
                bldr.append(headers.get(i)).append(";");
            }
            bldr.append(headers.get(size));
        }

        int bodyBytesCount = getBodyBytesCount();
        if(bodyBytesCount > 0)
        {
            bldr.append(" || bytes in body: ").append(bodyBytesCount);
        }

        return bldr.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so checked exceptions escape
        // undeclared; the RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

}
