package com.lorsalix.mamamia.sync;

/**
 * A thread that carries a name, so thread dumps and crash reports tell the app's threads apart.
 */
public class NamedThread extends Thread
{
    public NamedThread(String name)
    {
        super(name);
    }
}
