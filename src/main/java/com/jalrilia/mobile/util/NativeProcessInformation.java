/*
 * Holds one row of a native process listing as a mutable bean that a parser fills through its
 * setters, one field per column. Of these values, only the name and the pid can be read back.
 */
package com.jalrilia.mobile.util;

/**
 * One row of the native {@code ps} listing, as parsed by {@link Shell#getNativeProcessInformation()}.
 */
public class NativeProcessInformation
{
    /**
     * Owner of the process.
     */
    private String user;

    /**
     * Process id.
     */
    private int pid;

    /**
     * Parent process id.
     */
    private int ppid;

    /**
     * Virtual memory size, in kilobytes.
     */
    private long vsize;

    /**
     * Resident set size, in kilobytes.
     */
    private int rss;

    /**
     * Kernel function the process waits in.
     */
    private String wchan;

    /**
     * Program counter.
     */
    private String pc;

    /**
     * Process name (for an app, its package name).
     */
    private String name;

    /**
     * Returns the name as last set, or null if setName was never called.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the pid as last set, which is 0 until setPid is called because int fields start at
     * zero.
     */
    public int getPid()
    {
        return pid;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPc(String pc)
    {
        this.pc = pc;
    }

    public void setPid(int pid)
    {
        this.pid = pid;
    }

    public void setPpid(int ppid)
    {
        this.ppid = ppid;
    }

    public void setRss(int rss)
    {
        this.rss = rss;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setVsize(long vsize)
    {
        this.vsize = vsize;
    }

    public void setWchan(String wchan)
    {
        this.wchan = wchan;
    }
}
