package palio.modules.util;

import java.util.Comparator;

/**
 * Class representing object used to compare two rows acc
 * to their content in particular columns.
 * 
 *
 */
public class RowsComparator implements Comparator {

	int columnNumber;
	boolean ascentSort;
	boolean nullsLast;
	boolean caseSensitive;
	
	public RowsComparator(Long columnNumber,
						  Boolean ascentSort,
						  Boolean nullsLast,
						  Boolean caseSensitive) {
		setCompareConditions(columnNumber, ascentSort,
					 nullsLast, caseSensitive);
	}
	
	public RowsComparator(Long columnNumber,
						  Boolean ascentSort) {
		setCompareConditions(columnNumber, ascentSort,
					 Boolean.TRUE, Boolean.TRUE);
	}
	
	public RowsComparator(Long columnNumber) {
		setCompareConditions(columnNumber, Boolean.TRUE,
					 Boolean.TRUE, Boolean.TRUE);
	}
	
	public RowsComparator() {
		setCompareConditions(0L, Boolean.TRUE, Boolean.TRUE,
					 Boolean.TRUE);
	}
	
	private void setCompareConditions(Long columnNumber,
					   Boolean ascentSort,
					   Boolean nullsLast,
					   Boolean caseSensitive) {
		// A null argument leaves the field at its Java default. For example, RowsComparator(null,
		// null) compares column 0, descending, nulls first, case-insensitively.
		if (columnNumber != null)
			this.columnNumber = columnNumber.intValue();
		if (ascentSort != null)
			this.ascentSort = ascentSort.booleanValue();
		if (nullsLast != null)
			this.nullsLast = nullsLast.booleanValue();
		if (caseSensitive != null)
			this.caseSensitive = caseSensitive.booleanValue();
	}

	public int compare(Object obj1, Object obj2)
	{
		boolean null1 = false, null2 = false;
		obj1 = getObjectToCompare(obj1);
		if (obj1 == null)
			null1 = true;
		obj2 = getObjectToCompare(obj2);
		if (obj2 == null)
			null2 = true;
		
		// two nulls
		if (null1 && null2)
			return 0;
		// null as obj1
		else if (null1 && !null2) {
			// With ascending order and nullsLast, a null compares greater and sorts after the
			// values. Descending flips both the value order and this sign, so nulls still land
			// last.
			if (ascentSort)
				return(nullsLast ? 1:-1);
			else
				return(nullsLast ? -1:1);
		// null as obj2
		} else if (null2) {
			if (ascentSort)
				return(nullsLast ? -1:1);
			else
				return(nullsLast ? 1:-1);
		// two strings
		} else if (obj1 instanceof String && obj2 instanceof String) {
			// Multiplying by -1 reverses the order for a descending sort.
			if (caseSensitive)
				return (ascentSort ? 1:-1) * ((String)obj1).compareTo((String)obj2);
			else
				return (ascentSort ? 1:-1) * ((String)obj1).compareToIgnoreCase((String)obj2);
		// two other (at list) comparable objects
		} else if (obj1 instanceof Comparable) {
			// Mixed types reach here, and the Comparable implementation may throw
			// ClassCastException.
			return (ascentSort ? 1:-1) * ((Comparable)obj1).compareTo(obj2);
		} else {
			throw new IllegalArgumentException("obj1: " + obj1.toString()
				+ ", class: " + obj1.getClass()
				+ "; obj2: " + obj2.toString()
				+ ", class: " + obj2.getClass());
		}
	}
	
	/**
	 * Gets Object from row's array from column according
	 * to 'RowsComparator.columnNumber' value
	 * 
	 * @param row is a row expected as an array
	 * 
	 * @return object taken from column pointed by
	 * 			globar parameter 'RowsComparator.columnNumber'
	 */
	private Object getObjectToCompare(Object row) {
		if (row == null)
			return null;
		Object[] rowArray;
		try {
			// A row that is not an Object array is compared as a null value.
			rowArray = (Object[])row;
		} catch (ClassCastException cce) {
			return null;
		}
		// Rows too short for the column also compare as null.
		if (this.columnNumber < rowArray.length)
			return rowArray[this.columnNumber];
		else
			return null;
	}

}
