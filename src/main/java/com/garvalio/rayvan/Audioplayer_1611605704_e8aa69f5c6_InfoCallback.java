package com.garvalio.rayvan;

final class Audioplayer_1611605704_e8aa69f5c6_InfoCallback implements InfoCallback
{
    final Audioplayer_1611605704_e8aa69f5c6 this$0;
    final AudioItem val$item;

    Audioplayer_1611605704_e8aa69f5c6_InfoCallback(Audioplayer_1611605704_e8aa69f5c6 audioplayer_1611605704_e8aa69f5c6, AudioItem audioitem)
    {
        this$0 = audioplayer_1611605704_e8aa69f5c6;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1611605704_e8aa69f5c6.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoAlbum = "";
            this$0.infoArtist = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoFileName = val$item.path;
        Audioplayer_1611605704_e8aa69f5c6.access$5100(this$0);
        this$0.infoDialogShown = true;
        Audioplayer_1611605704_e8aa69f5c6.access$5500(this$0);
        this$0.showDialog(2);
    }
}
