/*
 * Stand-in for IpuThread of the maker's basic library, which may not be used here: only the
 * members that this project calls, written from its callers.
 */
package com.ai.ipu.basic.thread;

import com.ai.ipu.mobile.util.IpuMobileLog;

/**
 * A named thread whose work is execute(); an exception from it is handed to error().
 */
public abstract class IpuThread extends Thread {

    public IpuThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            execute();
        }
        catch (Exception e) {
            error(e);
        }
    }

    protected abstract void execute() throws Exception;

    protected void error(Exception e) {
        IpuMobileLog.e(getName(), e.getMessage(), e);
    }
}
