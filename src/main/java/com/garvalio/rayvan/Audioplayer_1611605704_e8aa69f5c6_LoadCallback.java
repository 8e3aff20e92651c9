package com.garvalio.rayvan;

/**
 * Load callback bound to one item; onLoaded hands that item and the result to the owning
 * Audioplayer_1611605704_e8aa69f5c6.
 */
final class Audioplayer_1611605704_e8aa69f5c6_LoadCallback implements AudioLoader.AudioCallback
{
    final Audioplayer_1611605704_e8aa69f5c6 owner;
    final AudioItem item;

    Audioplayer_1611605704_e8aa69f5c6_LoadCallback(Audioplayer_1611605704_e8aa69f5c6 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1611605704_e8aa69f5c6.handleLoadResult(owner, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message in errorMessage; other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.errorMessage = s;
        }
    }
}
