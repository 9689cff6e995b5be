/*
 * Models a generic object whose fields live in a list of named attributes rather than in Java
 * fields. Attributes arrive in one of two ways. From a map, addFieldFromMap reads each attribute's
 * settings from keys of the form name@@setting. From the XML parsing path, createAttributeObject
 * adds an empty attribute and setValue later fills it by name. Name lookups ignore case and return
 * the first match, sortAttributi puts title attributes first, and titolo() joins their values.
 */
package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.XmlParseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Oggetto extends DomainModel 
{

	private long Id;
    private long IdTipoOggetto;

    /**
     * Keeps insertion order until sortAttributi runs; duplicate names are allowed, but lookups
     * only ever see the first one.
     */
    private List<Attributo> attributi = new ArrayList<Attributo>();
    
    /**
     * Joins the value of every title attribute in list order, each followed by a space, then
     * trims. For example, values Mario and Rossi give "Mario Rossi". A null value shows up as
     * "null", and no title attributes give "".
     */
    public String titolo() {
    	String titolo = "";
    	
    	for (Attributo a: attributi) {
    		if (a.titolo) {
    			titolo += a.value + " ";
    		}
    	}
    	
    	return titolo.trim();
    }
    
    /**
     * Returns the live list, so changes a caller makes to it change this object.
     */
    public List<Attributo> attributi() {
    	return attributi;
    }
    
    /**
     * Appends without checking for an existing attribute of the same name.
     */
    public void addFieldFromMap(String fieldName, Map<String, Object> collection) {
    	Attributo a = this.new Attributo(fieldName, collection);
    	attributi.add(a);
    }
    
    /**
     * Title attributes come first, ordered among themselves by sortOrder, and the rest follow in
     * sortOrder. Collections.sort is stable, so ties keep their insertion order. For example, A
     * (title, 5), B (1) and C (title, 2) sort to C, A, B.
     */
    public void sortAttributi() {
    	Collections.sort(attributi, new Comparator<Attributo>() {

			@Override
			public int compare(Attributo a1, Attributo a2) {
				if (a1.titolo && a2.titolo) {
					return Integer.valueOf(a1.sortOrder).compareTo(Integer.valueOf(a2.sortOrder));
				}
				
				if (a1.titolo) {
					return -1;
				}
				
				if (a2.titolo) {
					return 1;
				}
				
				return Integer.valueOf(a1.sortOrder).compareTo(Integer.valueOf(a2.sortOrder));
			}
    		
    	});
    }
    
    /**
     * Linear scan that ignores case; returns the first match, or null if there is none.
     */
    public Attributo attrByName(String name) {
    	Iterator<Attributo> iterator = attributi.iterator();
    	while (iterator.hasNext()) {
    		Attributo a = iterator.next();
    		if (a.name.equalsIgnoreCase(name)) {
    			return a;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns null both when the attribute is missing and when its value is null, so a caller
     * cannot tell the two cases apart.
     */
    public Object attrValueByName(String name) {
    	Attributo a = this.attrByName(name);
    	return a != null ? a.value : null;
    }
    
    /**
     * Any other name gets a fresh attribute, appended and returned for the parser to fill. A
     * repeated name adds a second attribute that attrByName never reaches.
     */
    @Override
    public XmlParseUtil.XmlParseableObject createAttributeObject(String fieldName) {
    	// Se e' l'id o l'id tipo oggetto, lascio perdere, non voglio che finisca in un attributo
    	if (fieldName.equalsIgnoreCase("Id") || 
    			fieldName.equalsIgnoreCase("IdTipoOggetto")) {
			return null;
		} else {
			Attributo a = this.new Attributo(fieldName);
	    	attributi.add(a);
	    	return a;
		}
    }
    
	/**
	 * Delegates to the first attribute with a matching name, whose type decides the conversion.
	 * Names with no attribute are silently ignored.
	 */
	@Override
	public void setValue(String fieldName, String fieldValue) {
		Attributo a = this.attrByName(fieldName);
		if (a != null) {
			a.setValue(fieldName, fieldValue);
		}
	}


    /**
     * A non-static inner class, so each instance needs an enclosing Oggetto; this is why the outer
     * code creates it with this.new.
     */
    public class Attributo extends DomainModel {

    	public String name;
    	public String type;
    	public boolean preview;
    	public boolean group;
    	public boolean invisible;
    	public boolean titolo;
    	public boolean ordineLista;
    	public String ordineListaTipoOrdinamento;
    	public String label;
    	public boolean zoom;
    	public boolean fullWidth;
    	public String allineamento;
    	public int sortOrder;
    	public boolean isTemplate;
    	
    	public Object value;
    	
    	public Attributo(String name) {
    		super();
    		this.name = name;
    	}
    	
    	public Attributo(String name, Map<String, Object> collection) {
    		super();
    		this.name = name;
    		this.type = collection.containsKey((name + "@@" + "type")) ? 
    				collection.get(name + "@@" + "type").toString() : "";
    		this.preview = collection.containsKey((name + "@@" + "preview")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "preview").toString()) : false;
    		this.group = collection.containsKey((name + "@@" + "group")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "group").toString()) : false;
    		this.invisible = collection.containsKey((name + "@@" + "invisible")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "invisible").toString()) : false;
    		this.titolo = collection.containsKey((name + "@@" + "titolo")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "titolo").toString()) : false;
    		this.ordineLista = collection.containsKey((name + "@@" + "ordineLista")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "ordineLista").toString()) : false;
    		this.ordineListaTipoOrdinamento = collection.containsKey((name + "@@" + "ordineListaTipoOrdinamento")) ? 
    				collection.get(name + "@@" + "ordineListaTipoOrdinamento").toString() : "";
    		this.label = collection.containsKey((name + "@@" + "label")) ? 
    				collection.get(name + "@@" + "label").toString() : "";
    		this.zoom = collection.containsKey((name + "@@" + "zoom")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "zoom").toString()) : false;
    		this.fullWidth = collection.containsKey((name + "@@" + "fullWidth")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "fullWidth").toString()) : false;
    		this.allineamento = collection.containsKey((name + "@@" + "allineamento")) ? 
    				collection.get(name + "@@" + "allineamento").toString() : "";
    		this.sortOrder = collection.containsKey((name + "@@" + "sortOrder")) ? 
    				Integer.parseInt(collection.get(name + "@@" + "sortOrder").toString()) : 0;
    		this.isTemplate = collection.containsKey((name + "@@" + "isTemplate")) ? 
    				Boolean.parseBoolean(collection.get(name + "@@" + "isTemplate").toString()) : false;


    		// The value is taken raw from the map under the plain name, with no conversion by
    		// type, and is null if the key is absent.
    		value = collection.get(name);
    	}
    	
    	/**
    	 * The type must be set before this is called; with the single-argument constructor type
    	 * starts as "" (DomainModel), which, like any unrecognised type, leaves value unchanged.
    	 */
    	@Override
    	public void setValue(String fieldName, String fieldValue) {
    		// Numeric types, and any type containing "@", try Long and then Double: "42" becomes
    		// Long 42, "4.5" becomes Double 4.5, and "abc" raises IllegalArgumentException.
    		if ("Int64".equalsIgnoreCase(type) || "NUMERICO".equalsIgnoreCase(type) || type.contains("@")) {
    			try {
    				value = Long.valueOf(fieldValue);
    			} catch(NumberFormatException e) {
    				try {
    					value = Double.valueOf(fieldValue);
    				} catch(NumberFormatException e2) {
    					throw new IllegalArgumentException("Error parsing element: received type " + this.type + " and value " + fieldValue);
    				}
    			}
    		} else if ("Int32".equalsIgnoreCase(type)) {
    			// Unlike the branch above, a bad number here throws NumberFormatException
    			// directly, not wrapped.
    			value = Integer.valueOf(fieldValue);
    		} else if ("String".equalsIgnoreCase(type) || "IMMAGINE".equalsIgnoreCase(type) || 
    					"TESTO".equalsIgnoreCase(type) || "MULTILINE".equalsIgnoreCase(type) ||
    					"TEMPLATE".equalsIgnoreCase(type) || "DOCUMENTO".equalsIgnoreCase(type) ||
    			"URL".equalsIgnoreCase(type)  || "VIDEO".equalsIgnoreCase(type) || "MAPPA".equalsIgnoreCase(type)) {
    			value = fieldValue;
    		} else if ("boolean".equalsIgnoreCase(type)) {
    			// Boolean.valueOf gives true only for "true" in any case; any other text,
    			// including null, gives false without an error.
    			value = Boolean.valueOf(fieldValue);
    		} else if ("DateTime".equalsIgnoreCase(type) || "DATA".equalsIgnoreCase(type)) {
    			try {
					// Expects text such as year-month-dayThour:minute:second with a literal T and
					// no zone, read in the default time zone. Any failure, including null input,
					// becomes IllegalArgumentException.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					value = sdf.parse(fieldValue);
				}catch(Exception e) {
					throw new IllegalArgumentException("Error parsing element: received type " + this.type + " and value " + fieldValue);
				}
    		}
    	}
    	
    	@Override
    	public String toString() {
    		return name + " = " + value;
    	}
    }
    
}
