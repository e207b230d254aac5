package com.ellelor.funnyringtonesbabysound;

/**
 * The playback service the soundboard screens bind to. It only names its command actions;
 * the START action it is bound with falls through the dispatch of {@link AudioService} and does nothing.
 */
public class SoundboardService extends AudioService
{
    private static final String ACTION_PREFIX = "com.ellelor.funnyringtonesbabysound.soundboard.action.";

    @Override
    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    @Override
    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
