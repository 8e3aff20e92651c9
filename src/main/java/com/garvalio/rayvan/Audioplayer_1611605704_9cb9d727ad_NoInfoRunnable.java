package com.garvalio.rayvan;

final class Audioplayer_1611605704_9cb9d727ad_NoInfoRunnable implements Runnable {
    final Audioplayer_1611605704_9cb9d727ad this$0;
    final AudioItem item;

    Audioplayer_1611605704_9cb9d727ad_NoInfoRunnable(final Audioplayer_1611605704_9cb9d727ad this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1611605704_9cb9d727ad.access$5300(this.this$0);
        Audioplayer_1611605704_9cb9d727ad.access$5500(this.this$0);
        // Fields are filled from the item alone, with every track-info field blank.
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        Audioplayer_1611605704_9cb9d727ad.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        // Called only after the fields above are set.
        this.this$0.showDialog(2);
    }
}
