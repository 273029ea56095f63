package edu.soldedor.cs.amoga.mrx.android.controller.service;

/**
 * Base for states. Every hook is a no-op, so a subclass overrides only the ones it needs.
 */
public abstract class AbstractState
{

    
    public void onEnter()
    {
    }

    
    /**
     * @param event
     *            The event int that was sent to this state
     */
    public void event(int event)
    {
    }

    public void action()
    {
    }

    public void exit()
    {
    }
}
