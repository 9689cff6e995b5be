package com.raltalix.quavovel.synchro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one map per parsed element, keeping the order of its fields. Each field is stored with
 * its typed value under its name, plus its attributes under "name@@attribute": "@@type" always,
 * preview, group, invisible, titolo, ordineLista, zoom, fullWidth, isTemplate as Boolean, label,
 * allineamento, sortOrder, tipoOrdinamento as text, each only when the element carries it.
 */
public class MapContentHandler extends BaseContentHandler {

	// XML names encode the characters they cannot hold, e.g. "Archivio_x0020_Web"
	private static final Pattern ENCODED_CHAR = Pattern.compile("_x([0-9A-Fa-f]{4})_");

	/**
	 * Null until createResultList runs; getMap returns this same list.
	 */
	private List<Map<String, Object>> res = null;

	@Override
	protected void createResultList() {
		res = new ArrayList<Map<String, Object>>();
	}

	@Override
	protected Object createNewObject() {
		// The ordered map keeps the fields in the order they were parsed.
		return new PositionPreserveMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addResultObject(Object obj) {
		res.add((Map<String, Object>) obj);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setProperty(Object obj, String name, Object value, String type, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento,
			String tipoOrdinamento, String sortOrder, String isTemplate) {
		Map<String, Object> map = (Map<String, Object>) obj;
		// Decoded first, so the value and all its "@@" attributes share the readable name.
		name = decodeName(name);

		// The related objects come one element each and are kept as a list of their ids.
		if (name.equalsIgnoreCase("IdOggettoRelazionato")) {
			// Each repeated element adds its value to the list under the same key; the "@@type"
			// and other attributes of later ones overwrite earlier ones.
			List<Object> list = (List<Object>) map.get(name);
			if (list == null)
				list = new ArrayList<Object>();
			list.add(value);
			value = list;
		}
		map.put(name, value);

		map.put(name + "@@type", type);
		putFlag(map, name + "@@preview", preview);
		putFlag(map, name + "@@group", group);
		putFlag(map, name + "@@invisible", invisible);
		putFlag(map, name + "@@titolo", titolo);
		putFlag(map, name + "@@ordineLista", ordineLista);
		putFlag(map, name + "@@zoom", zoom);
		putFlag(map, name + "@@fullWidth", fullWidth);
		putFlag(map, name + "@@isTemplate", isTemplate);
		putText(map, name + "@@label", label);
		putText(map, name + "@@allineamento", allineamento);
		putText(map, name + "@@sortOrder", sortOrder);
		putText(map, name + "@@tipoOrdinamento", tipoOrdinamento);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case; other text stores false, and a
	 * missing attribute stores nothing.
	 */
	private static void putFlag(Map<String, Object> map, String key, String value) {
		if (value != null)
			map.put(key, Boolean.valueOf(value));
	}

	private static void putText(Map<String, Object> map, String key, String value) {
		if (value != null)
			map.put(key, value);
	}

	private static String decodeName(String name) {
		Matcher m = ENCODED_CHAR.matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(sb);
		return sb.toString();
	}

	public List<Map<String, Object>> getMap() {
		return res;
	}

}
