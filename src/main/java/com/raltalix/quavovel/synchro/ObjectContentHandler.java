/*
 * Builds a list of objects of the class passed to the constructor. createResultList starts a fresh
 * list, and createNewObject makes an instance through the no-argument constructor. setProperty
 * writes each value into the field with the same name, and addResultObject appends the object to
 * the list that getObject returns. res stays null until createResultList runs.
 */
package com.raltalix.quavovel.synchro;

import android.util.Log;

import com.raltalix.quavovel.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectContentHandler<T> extends BaseContentHandler {

	private List<Object> res = null;

	private Class clazz;

	public ObjectContentHandler(Class<T> clazz) {
		this.clazz = clazz;
	}

	@Override
	protected void createResultList() {
		res = new ArrayList<Object>();
	}

	@Override
	protected Object createNewObject() {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void addResultObject(Object obj) {
		res.add(obj);
	}

	@Override
	protected void setProperty(Object obj, String name, Object value, String type, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento,
			String tipoOrdinamento, String sortOrder, String isTemplate) {
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones. A missing field or a value of the wrong type ends in the empty catch, so the
			// field is left as it was.
			Field field = obj.getClass().getDeclaredField(name);
			boolean wasAccessible = field.isAccessible();
			field.setAccessible(true);
			field.set(obj, value);
			field.setAccessible(wasAccessible);
			// A DataOra value dated before 2000 is only logged and still kept; a non-Date value
			// fails the cast and is swallowed.
			if (name.equalsIgnoreCase("DataOra")){
				if (Utility.dammiAnno((Date)value) < 2000)
					Log.e("DATA", value.toString());
			}
		} catch (Exception e) {
		}
	}

	public List<Object> getObject() {
		return res;
	}

}
