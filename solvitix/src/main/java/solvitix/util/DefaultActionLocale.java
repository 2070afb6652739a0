package solvitix.util;

import palio.application.util.ActionLocale;

/**
 * The action texts of a type, built from the type's name (text <code>&lt;type&gt;.item</code>, or
 * the type id when there is none) and the patterns <code>actions.*</code>.
 */
public class DefaultActionLocale implements ActionLocale {

    private final String name;

    public DefaultActionLocale(String type) {
        // Falls back to the type id itself when the bundle has no "<type>.item" text, so the texts
        // show the raw id.
        this.name = Language.hasText(type + ".item") ? Language.getText(type + ".item") : type;
    }

    public String creation() {
        return Language.getText("actions.create", name);
    }

    public String edition() {
        return Language.getText("actions.edit", name);
    }

    public String deletion() {
        return Language.getText("actions.delete", name);
    }

    public String deletionConfirm(int count) {
        // The pattern gets the type's name as {0} and the count as {1}.
        return Language.getText("actions.delete-confirm", name, count);
    }
}
