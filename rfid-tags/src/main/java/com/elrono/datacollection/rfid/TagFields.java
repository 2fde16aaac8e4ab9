package com.elrono.datacollection.rfid;

/**
 * Wraps a TagField array that may be null; a null array behaves as zero fields.
 */
public class TagFields {
		private TagField[] m_FieldArray = null;
		
		public TagFields() {
			m_FieldArray = null;
		}
		
		public TagFields(TagField[] fields) {
			m_FieldArray = fields;
		}
		
		/** 
		 *  Returns the TagField object at the array index.
		 *  @param index The field array index.
		 *  @return TagField object referenced by the array index, or null if the index is out of range.
		 */
		public TagField getField(int index) {
			TagField field = null;
			if (m_FieldArray != null) {
				// An out-of-range index returns null instead of throwing.
				if ((index >= 0) && (index < m_FieldArray.length)) {
					field = m_FieldArray[index];
				}
			}
			return field;
		}
		
		/** 
		 *  Returns the number fields in the field array.
		 *  @return int of fields in the array.
		 */
		public int getItemCount() {
			return (m_FieldArray != null) ? m_FieldArray.length : 0;
		}
		
		/** 
		 *  Returns the array of TagField objects.
		 *  @return TagField array.
		 */
		public TagField[] getFieldArray() {
			// Returns the held array itself, so element changes are visible through this object.
			return m_FieldArray;
		}
		
		/** 
		 *  Sets the array reference to the actual tag fields.
		 *  @param fields TagField array associated with the tag.
		 */
		public void setFields(TagField[] fields) {
			m_FieldArray = fields;
		}
		
		/**
		 * True once any field reports dirty. Every element must be non-null.
		 */
		boolean isDirty() {
			boolean result = false;
			if (m_FieldArray != null) {
				for (int i = 0; i < m_FieldArray.length; i++) {
					TagField field = m_FieldArray[i];
					if (field.isDirty()) {
						result = true;
						break;
					}
				}
			}
			return result;	
		}
	}
