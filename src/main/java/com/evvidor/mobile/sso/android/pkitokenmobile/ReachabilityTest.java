/*
 * Background check that the device is online and that one of two servers accepts a TCP connection
 * on port 443. Each step is appended as a numbered line to the activity's error_tv, and the
 * callback then learns which URL index passed. The first URL's host is tried first; the second is
 * tried only when the first does not resolve, so a primary that resolves but refuses the
 * connection fails without a fallback. Lines are numbered by SSOInstallPKITokenActivity.counter.
 * The callback runs on the UI thread once the result is known.
 */
package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ReachabilityTest extends AsyncTask<Void, String, Boolean> {
    private Context mContext;
    private Activity mActivity;
    /**
     * At least two URLs are needed when the first host fails to resolve. Only their hosts are
     * used; the port is fixed.
     */
    private ArrayList<URL> mUrlList;
    private int mServicePort;
    private Callback mCallback;
    /**
     * Index of the URL that passed, 0 or 1. No failure path sets it, so onReachabilityTestFailed
     * receives 0.
     */
    private int index;

    public interface Callback
    {
        public void onReachabilityTestPassed (int index);
        public void onReachabilityTestFailed (int index);
    }

    public ReachabilityTest (Context context, Activity activity, ArrayList<URL> urlList, Callback callback) {
        // The application context serves the connectivity lookup; the activity is kept for finding
        // the status view.
        mContext = context.getApplicationContext();
        mUrlList = urlList;
        mActivity = activity;
        mServicePort = 443;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        if (!isConnected(mContext)) {
            publishProgress("No connection found, please connect to 4g or WiFi.");
            return false;
        }

        // resolve returns null on UnknownHostException, and that null is what sends control to the
        // secondary host.
        InetAddress address = resolve(mUrlList.get(0).getHost());
        if (address == null) {
            publishProgress("Primary server hostname unresolvable. Trying secondary server.");
            InetAddress address_alt = resolve(mUrlList.get(1).getHost());
            if (address_alt != null) {
                if (canConnect(address_alt, mServicePort)) {
                    index=1;
                    publishProgress("Secondary hostname resolved; connection successful.");
                    return true;
                }
                else {
                    publishProgress("Secondary hostname resolved, cannot connect. Exiting.");
                    return false;
                }
            }
            else {
                publishProgress("Secondary server hostname unresolvable. Exiting.");
                return false;
            }
        }
        else {
            if (canConnect(address, mServicePort)) {
                publishProgress("Primary hostname resolved; connection successful.");
                index=0;
                return true;
            }
            else {
                publishProgress("No connection found, please connect to 4g or WiFi.");
                return false;
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the UI thread. The activity must contain a TextView with id error_tv, or this
        // throws NullPointerException.
        TextView display = mActivity.findViewById(R.id.error_tv);
        display.append(SSOInstallPKITokenActivity.counter.getAndIncrement() + ". " + values[0] + "\r\n");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mCallback != null)
        {
            if (result)
            {
                mCallback.onReachabilityTestPassed(index);
            }
            else
            {
                mCallback.onReachabilityTestFailed(index);
                publishProgress("Errors occurred during configuration, one or more features may not be available.");
            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
     */
    private boolean isConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private InetAddress resolve(String hostname)
    {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(hostname);
        } catch (UnknownHostException ex) {
            //ignore for now
        }
        return address;
    }

    /**
     * Tries a plain TCP connect with a 2000 ms timeout. Any IOException, including timeout or
     * refusal, means unreachable. The finally block closes a connected socket at once, so no data
     * is sent.
     */
    private boolean canConnect (InetAddress address, int port)
    {
        Socket sock = new Socket();
        SocketAddress sockaddr = new InetSocketAddress(address, port);

        try {
            sock.connect(sockaddr, 2000);
        } catch (IOException e) {
            return false;
        } finally {
            if(sock.isConnected()){
                try {
                    sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }
}
