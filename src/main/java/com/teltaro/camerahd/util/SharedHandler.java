/*
 * Funnels custom messages onto the main thread. A single process-wide instance owns a Handler
 * bound to the main Looper. Senders get that Handler through getHandler, and each message goes to
 * whichever receiver was last passed to setMessageInterface. Only one receiver is held at a time.
 */
package com.teltaro.camerahd.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//主线程自定义消息的分发器
public class SharedHandler {
    private final Handler handler;
    private MessageInterface messageInterface;

    private SharedHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message that arrives while no receiver is registered is dropped silently.
                if (messageInterface != null) {
                    messageInterface.handleCustomMessage(msg);
                }
            }
        };
    }

    private static SharedHandler instance;

    /**
     * The method is synchronized, so callers racing on the first call still share one instance.
     */
    public static synchronized SharedHandler getInstance() {
        if (instance == null) {
            instance = new SharedHandler();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setMessageInterface(MessageInterface messageInterface) {
        this.messageInterface = messageInterface;
    }

    public void clearMessageInterface() {
        this.messageInterface = null;
    }

    public interface MessageInterface {
        void handleCustomMessage(Message message);
    }
}
