package com.pelroria.im;

import java.util.TimerTask;

public class IdleState extends TimerTask
{
	/**
	 * Log tag
	 */
	final static String LOG_TAG = "IdleState";

    /**
     * Number of seconds idle
     */
    private int idleTimeSecs;

    /**
     * Pelroria App object
     */
    private PelroriaIM app;

    void init(PelroriaIM app)
    {
    	this.app = app;
    }
    
    /* Call when the idle state changes from false to true and vice versa */
    public static void idleStateChanged()
    {
    	PelroriaIM app = PelroriaIM.getInstance();
    	if (app.isIdle())
    	{
    	}
	}

    private void updateIdleTime()
    {	
    }
        
	/**
	 * Called by timer
	 */
	@Override
    public void run()
    {
	}

}
