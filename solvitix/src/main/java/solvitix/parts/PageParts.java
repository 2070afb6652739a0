/*
 * Inserts a page's URL call built from its id; for example, id 12 gives "$page.pageURL(12)".
 */
package solvitix.parts;

import solvitix.project.Session;

/** Inserts the URL of a page: <code>$page.pageURL(ID)</code>. */
public class PageParts extends OmeaPartAction {

    public PageParts(Session session, TextInsertable target) {
        super(session, target, "pages", "objects.insert-page", "cool/page.gif");
    }

    String textFor(Object item) {
        return "$page.pageURL(" + item + ")";
    }
}
