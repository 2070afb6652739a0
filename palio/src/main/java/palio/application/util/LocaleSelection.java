/*
 * Stores the interface language as a tag in the global configuration and applies it as the JVM
 * default locale. installSelectedLocale reads the tag and calls Locale.setDefault only when the
 * tag is non-empty, so a missing or empty tag keeps the system locale. createConfigurationEditor
 * builds a preferences pane whose combo box items match the LOCALES entries index by index.
 * Choosing an item writes its tag back at once.
 */
package palio.application.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.gui.Borders;

/**
 * The language of the user interface: chosen in the common preferences (global configuration
 * <code>application.locale</code>) and installed as the default locale at the next start.
 */
public class LocaleSelection {

	public static final String LOCALE_KEY = "application.locale";

	/**
	 * Entry i is combo box item i, and the empty tag stands for the system locale.
	 */
	private static final String[] LOCALES = { "", "en" };

	/** Makes the chosen locale the default one; call it before any text is read. */
	public static void installSelectedLocale() {
		String tag = Home.getGlobalConfiguration().get(LOCALE_KEY);
		if (tag != null && tag.length() > 0)
			Locale.setDefault(Locale.forLanguageTag(tag));
	}

	public static CommonPreferences.AbstractConfigurationEditor createConfigurationEditor() {
		return new CommonPreferences.AbstractConfigurationEditor() {
			public String getName() {
				return CommonsLanguage.getText("locale.title");
			}

			protected Component createPane() {
				final JComboBox choice = new JComboBox();
				// Non-empty tags are labelled with their display name in the current default
				// locale, e.g. "en" as "English" under an English default.
				for (String tag : LOCALES)
					choice.addItem(tag.length() == 0 ? CommonsLanguage.getText("locale.system")
						: Locale.forLanguageTag(tag).getDisplayName());
				String current = Home.getGlobalConfiguration().get(LOCALE_KEY);
				// A null setting is compared as "", and a stored tag missing from LOCALES matches
				// nothing, so the first item added stays selected.
				for (int i = 0; i < LOCALES.length; i++)
					if (LOCALES[i].equals(current == null ? "" : current))
						choice.setSelectedIndex(i);
				// The listener is added after the initial selection, so that setSelectedIndex does
				// not write the setting back.
				choice.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Nothing else changes at this point; the new tag takes effect when
						// installSelectedLocale runs at the next start.
						Home.getGlobalConfiguration().put(LOCALE_KEY, LOCALES[choice.getSelectedIndex()]);
					}
				});
				JPanel pane = new JPanel(new BorderLayout(0, 4));
				pane.setBorder(Borders.empty6Pixels);
				pane.add(new JLabel(CommonsLanguage.getText("locale.choose")), BorderLayout.NORTH);
				pane.add(choice, BorderLayout.CENTER);
				return pane;
			}
		};
	}
}
