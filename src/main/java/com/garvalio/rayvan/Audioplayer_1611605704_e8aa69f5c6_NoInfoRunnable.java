package com.garvalio.rayvan;

/**
 * Fallback that fills the same info fields as the track-info callback but leaves every tag blank;
 * only title and path come from the item.
 */
final class Audioplayer_1611605704_e8aa69f5c6_NoInfoRunnable
    implements Runnable
{

    final Audioplayer_1611605704_e8aa69f5c6 owner;
    final AudioItem item;

    Audioplayer_1611605704_e8aa69f5c6_NoInfoRunnable(Audioplayer_1611605704_e8aa69f5c6 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1611605704_e8aa69f5c6.clearTrackInfo(owner);
        Audioplayer_1611605704_e8aa69f5c6.refreshUi(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1611605704_e8aa69f5c6.updateDisplay(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }
}
