package palio.application.util;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;

/**
 * Moves data between forms and objects: a form field whose id names a writable slot of the object's
 * pool holds that slot's value (an attribute value, or the id of the referenced object).
 */
public class DataTransfer {

	/** Puts the form's data into the object. */
	public static void exportDataToObject(OmeaObject object, Form form) throws OmeaException {
		OmeaPool pool = object.getPool();
		for (Object fieldId : form.getFieldIds()) {
			String slot = fieldId.toString();
			// Fields naming no slot, or a read-only one, are skipped, so forms may hold extra
			// fields.
			if (!pool.getSlotCollection().contains(slot) || pool.isSlotReadonly(slot))
				continue;
			// An empty text is stored as null for attributes; references take the field's value as
			// an object id.
			if (pool.isAttribute(slot))
				object.setAttribute(slot, emptyToNull(form.getField(fieldId)));
			else if (pool.isReference(slot))
				object.setReference(slot, form.getField(fieldId));
		}
	}

	/** Fills the form with the object's data: the field "ID" with its key (other fields of no slot are left as they are). */
	public static void importDataFromObject(OmeaObject object, Form form) {
		OmeaPool pool = object.getPool();
		for (Object fieldId : form.getFieldIds()) {
			String slot = fieldId.toString();
			// The key shows only for ids of a SimplePool; when "ID" also names a slot, the slot's
			// value then overwrites it.
			if (slot.equals("ID") && object.getId() instanceof SimplePool.Id)
				form.setField(fieldId, ((SimplePool.Id) object.getId()).getKey());
			if (!pool.getSlotCollection().contains(slot))
				continue;
			if (pool.isAttribute(slot))
				form.setField(fieldId, object.getAttribute(slot));
			else if (pool.isReference(slot))
				form.setField(fieldId, object.getReference(slot));
		}
	}

	private static Object emptyToNull(Object value) {
		return "".equals(value) ? null : value;
	}
}
