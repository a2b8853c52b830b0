/*
 * Process-wide singleton that passes library messages to a caller-supplied Receiver and closes
 * floating web windows by key. The two-argument getInstance must run first; later calls return
 * that same object and ignore new arguments, so the first caller fixes the receiver.
 */
package cn.torsara.we;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

import cn.torsara.we.permission.FloatWebview;

public class We {

    //接收库发出的消息，由调用方实现
    public interface Receiver {
        void receive(String msg, int type);
    }

    private final Context context;
    private final Receiver receiver;
    private final Handler handler;
    private static We instance;

    public static We getInstance() {
        // Returns null until the two-argument form has run once.
        return instance;
    }

    public static We getInstance(Context context, Receiver receiver) {
        if (instance == null) {
            instance = new We(context, receiver);
        }
        return instance;
    }

    private We(Context context, Receiver receiver) {
        // The application context is kept so the singleton holds no reference to a shorter-lived
        // Context passed in.
        this.context = context.getApplicationContext();
        this.receiver = receiver;
        this.handler = new Handler(context.getMainLooper());
    }

    public void emit(String msg, int type) {
        receiver.receive(msg, type);
    }

    //JS的调用在JavaBridge线程上，窗口要在主线程关闭
    public int closeFloatWindow(String key, String ret) {
        // Returns 0 at once for an unknown key. A 1 only means the close was queued, so the key is
        // checked again on the main thread in case the window went away before the post runs.
        if (!hasFloatWindow(key)) return 0;
        handler.post(() -> {
            if (hasFloatWindow(key)) FloatWebview.create(context, key).close(ret);
        });
        return 1;
    }

    private static boolean hasFloatWindow(String key) {
        return Arrays.asList(FloatWebview.keys()).contains(key);
    }
}
