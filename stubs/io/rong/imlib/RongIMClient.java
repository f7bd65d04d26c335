// Stand-in for RongCloud IM's io.rong.imlib.RongIMClient: holds the connection and message listeners the app registers
// and hands each received message to the registered OnReceiveMessageListener.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    /** Called for each message the IM receives; left is how many are still to be pulled. */
    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    /** Told when the IM connection changes state. */
    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, DISCONNECTED, CONNECTING, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
        }

        void onChanged(ConnectionStatus status);
    }

    private OnReceiveMessageListener receiveMessageListener;
    private ConnectionStatusListener connectionStatusListener;

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    /**
     * Stand-in entry for what the IM's receiving thread does when a message arrives: the registered
     * listener gets it on the calling thread. Returns what the listener returned, false without one.
     */
    public boolean deliverReceivedMessage(Message message, int left) {
        OnReceiveMessageListener listener = receiveMessageListener;
        return listener != null && listener.onReceived(message, left);
    }
}
