package palio.modules.core;

/**
 * <code>CurrentModuleDataKeys</name> constains statuc keys for
 * <code>currentModuleData</code> in <code>PageContext</code>.
 */
public interface CurrentModuleDataKeys
{
	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.html.FormBuilder}.
	 */
	public final static String HTML_FORM_BUILDER = "html.FormBuilder";

	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.html.MenuBuilder}.
	 */
	public final static String HTML_MENU_BUILDER = "html.MenuBuilder";

	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.html.MapBuilder}.
	 */
	public final static String HTML_MAP_BUILDER = "html.MapBuilder";

	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.xls.XLSDocument}.
	 */
	public final static String XLS_DOCUMENT = "xls.XLSDocument";

	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.itext.ITextDocument}.
	 */
	public final static String ITEXT_DOCUMENT = "itext.ITextDocument";

	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.xml.XmlDocument}.
	 */
	public final static String XML_DOCUMENT = "xml.XmlDocument";

	/**
	 * key for currentModuleData in <codd>PageContext</code> for
	 * {@link palio.mail.Message}.
	 */
	public final static String MAIL_MESSAGE = "mail.Message";
}
