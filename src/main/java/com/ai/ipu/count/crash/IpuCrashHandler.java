/*
 * Replaces the process's default uncaught exception handler with this singleton and keeps the
 * previous handler. On a crash it logs the error, then starts a thread that shows a Toast and
 * sends the stack trace through IpuCount.sendCrash. The crashing thread waits three seconds and
 * then kills the process.
 */
package com.ai.ipu.count.crash;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ai.ipu.count.IpuCount;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 捕获程序crash的处理器
 */
public class IpuCrashHandler implements Thread.UncaughtExceptionHandler {

    protected final String TAG = this.getClass().getSimpleName();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static IpuCrashHandler mInstance = new IpuCrashHandler();
    private Context mContext;

    /** 保证只有一个CrashHandler实例 */
    private IpuCrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static IpuCrashHandler getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        // Keeps the previous default handler so a crash that handleException does not accept can
        // still be passed on to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // The debug line is logged only after IpuCount.setLoggingEnable(true).
        if (IpuCount.isLoggingEnable())
            Log.d(TAG, "CrashHandler had benn initialized");
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns true for any non-null throwable, so only a null one goes to the
        // saved handler.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // Sleep一会后结束程序
            try {
                // The three-second wait gives the Toast thread time to show the message and queue
                // the crash report before the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        IpuCount.sendCrash(ex, "crashInfo");
    }

    /**
     * 自定义错误处理,上传错误日志
     * 
     * @return true 代表处理该异常，不再向上抛异常，
     * 
     *         false 代表不处理该异常 ex == null时返回false,让系统默认处理
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        Log.w(TAG, ex.getMessage(), ex);

        // 使用Toast来显示异常信息并上报
        new Thread() {
            @Override
            public void run() {
                // A Toast needs a Looper on a thread that is not the main thread, and Looper.loop
                // keeps this thread running so the message is shown.
                Looper.prepare();
                Toast.makeText(mContext, "应用发生错误:" + ex.toString(),
                    Toast.LENGTH_LONG).show();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                // The full stack trace replaces the plain "crashInfo" text as the exception detail
                // in the report.
                IpuCount.sendCrash(ex, sw.toString());
                Looper.loop();
            }
        }.start();
        return true;
    }
}
