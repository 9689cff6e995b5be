/*
 * Serializable base for models that XmlParseUtil can fill. The constructor runs
 * ClassUtils.initializeFields on each instance, and both parse hooks do nothing.
 */
package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.utils.ClassUtils;

import java.io.Serializable;

public class DomainModel implements XmlParseUtil.XmlParseableObject, Serializable {

	public DomainModel() {
        // Runs before a subclass's own field initializers, which overwrite any value set here for
        // the fields they initialize.
        ClassUtils.initializeFields(this);
	}

	@Override
	public XmlParseUtil.XmlParseableObject createAttributeObject(String typeName) {
		return null;
	}

	@Override
	public void setValue(String field, String value) {}

}
