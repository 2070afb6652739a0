package solvitix.parts;

import solvitix.project.Session;

import torn.omea.framework.core.OmeaObjectId;

/** Inserts the URL of a media: <code>$page.mediaURL(ID)</code>. */
public class MediaParts extends OmeaPartAction {

    public MediaParts(Session session, TextInsertable target) {
        super(session, target, "media", "objects.insert-media", "small/media.gif");
    }

    String textFor(Object item) {
        // The item's text form becomes the argument, so a chosen media id ID gives
        // $page.mediaURL(ID).
        return "$page.mediaURL(" + item + ")";
    }

    /** Shows the media in the list of media. */
    public void browseMedia(OmeaObjectId media) {
        show(media);
    }
}
