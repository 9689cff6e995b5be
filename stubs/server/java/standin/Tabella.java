package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Una tabella dei dati del server: righe di campi tipizzati, letta da un file XML nella forma di
 * Export.ashx (<root><Riga><Campo type="..">valore</Campo>..</Riga>..</root>). L'elemento
 * <schema Campo="tipo" .../> da' il tipo dei campi che non hanno l'attributo type; lang="EN" marca
 * la variante di un campo in un'altra lingua; i campi il cui nome comincia con "_" restano sul
 * server e non vengono mai inviati.
 */
final class Tabella {

    static final class Campo {
        final String nome;
        String tipo;
        final String lingua;
        final Map<String, String> attributi = new LinkedHashMap<String, String>();
        String valore;

        Campo(String nome, String tipo, String lingua, String valore) {
            this.nome = nome;
            this.tipo = tipo;
            this.lingua = lingua;
            this.valore = valore;
        }
    }

    final class Riga {
        final List<Campo> campi = new ArrayList<Campo>();

        /** La variante senza lingua del campo (o la prima), null se manca. */
        Campo campo(String nome) {
            Campo primo = null;
            for (Campo c : campi) {
                if (c.nome.equalsIgnoreCase(nome)) {
                    if (c.lingua == null)
                        return c;
                    if (primo == null)
                        primo = c;
                }
            }
            return primo;
        }

        boolean ha(String nome) {
            return campo(nome) != null;
        }

        String get(String nome) {
            Campo c = campo(nome);
            return c == null || c.valore == null ? "" : c.valore;
        }

        long getLong(String nome) {
            try {
                return Long.parseLong(get(nome).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean getBool(String nome) {
            return "true".equalsIgnoreCase(get(nome).trim());
        }

        /** Il testo del campo nella lingua data, altrimenti quello senza lingua. */
        String get(String nome, String lingua) {
            for (Campo c : campi) {
                if (c.nome.equalsIgnoreCase(nome) && lingua != null && lingua.equalsIgnoreCase(c.lingua))
                    return c.valore;
            }
            return get(nome);
        }

        Riga set(String nome, Object valore) {
            Campo c = campo(nome);
            if (c == null) {
                c = new Campo(nome, tipo(nome), null, null);
                campi.add(c);
            }
            c.valore = valore == null ? "" : String.valueOf(valore);
            return this;
        }

        Riga copia() {
            Riga r = new Riga();
            for (Campo c : campi) {
                Campo n = new Campo(c.nome, c.tipo, c.lingua, c.valore);
                n.attributi.putAll(c.attributi);
                r.campi.add(n);
            }
            return r;
        }
    }

    final String nome;
    final Map<String, String> schema = new LinkedHashMap<String, String>();
    final List<Riga> righe = new ArrayList<Riga>();

    Tabella(String nome) {
        this.nome = nome;
    }

    String tipo(String campo) {
        for (Map.Entry<String, String> e : schema.entrySet()) {
            if (e.getKey().equalsIgnoreCase(campo))
                return e.getValue();
        }
        return "String";
    }

    Riga nuovaRiga() {
        Riga r = new Riga();
        righe.add(r);
        return r;
    }

    /** La riga con quel valore del campo, o null. */
    Riga trova(String campo, Object valore) {
        for (Riga r : righe) {
            if (r.get(campo).equalsIgnoreCase(String.valueOf(valore)))
                return r;
        }
        return null;
    }

    long maxId() {
        long max = 0;
        for (Riga r : righe)
            max = Math.max(max, r.getLong("Id"));
        return max;
    }

    static Tabella leggi(File file) throws Exception {
        String nome = file.getName().replaceFirst("\\.xml$", "");
        Tabella t = new Tabella(nome);
        if (!file.exists())
            return t;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
        NodeList figli = root.getChildNodes();
        for (int i = 0; i < figli.getLength(); i++) {
            if (figli.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element el = (Element) figli.item(i);
            if ("schema".equals(el.getTagName())) {
                NamedNodeMap at = el.getAttributes();
                for (int a = 0; a < at.getLength(); a++)
                    t.schema.put(at.item(a).getNodeName(), at.item(a).getNodeValue());
                continue;
            }
            Riga r = t.nuovaRiga();
            NodeList campi = el.getChildNodes();
            for (int j = 0; j < campi.getLength(); j++) {
                if (campi.item(j).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element ce = (Element) campi.item(j);
                String n = ce.getTagName();
                String tipo = ce.hasAttribute("type") ? ce.getAttribute("type") : t.tipo(n);
                String lingua = ce.hasAttribute("lang") ? ce.getAttribute("lang") : null;
                Campo c = new Campo(n, tipo, lingua, ce.getTextContent().trim());
                NamedNodeMap at = ce.getAttributes();
                for (int a = 0; a < at.getLength(); a++) {
                    String an = at.item(a).getNodeName();
                    if (!an.equals("type") && !an.equals("lang"))
                        c.attributi.put(an, at.item(a).getNodeValue());
                }
                r.campi.add(c);
            }
        }
        return t;
    }

    /**
     * I campi da inviare di una riga, uno per nome (la variante nella lingua data se c'e'), tranne i
     * campi ripetuti senza lingua, inviati tutti; mai quelli del server, gli esclusi e i vuoti.
     */
    static List<Campo> campiDaInviare(Riga r, String lingua, Set<String> esclusi) {
        List<Campo> res = new ArrayList<Campo>();
        Set<String> fatti = new LinkedHashSet<String>();
        for (Campo c : r.campi) {
            String chiave = c.nome.toLowerCase();
            if (c.nome.startsWith("_") || (esclusi != null && esclusi.contains(chiave)))
                continue;
            if (c.lingua == null && !varianti(r, c.nome)) {
                if (c.valore != null && c.valore.length() > 0)
                    res.add(c);
                continue;
            }
            if (!fatti.add(chiave))
                continue;
            Campo scelto = null;
            for (Campo v : r.campi) {
                if (v.nome.equalsIgnoreCase(c.nome) && lingua != null && lingua.equalsIgnoreCase(v.lingua))
                    scelto = v;
            }
            if (scelto == null)
                scelto = r.campo(c.nome);
            if (scelto.valore != null && scelto.valore.length() > 0)
                res.add(scelto);
        }
        return res;
    }

    private static boolean varianti(Riga r, String nome) {
        for (Campo c : r.campi) {
            if (c.lingua != null && c.nome.equalsIgnoreCase(nome))
                return true;
        }
        return false;
    }

    /**
     * Le righe come le scrive Export.ashx: indentate, perche' il parser pull dell'app consuma un
     * evento dopo ogni tag di chiusura annidato.
     */
    static String xml(String elemento, List<Riga> righe, String lingua, Set<String> esclusi) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
        for (Riga r : righe) {
            sb.append("  <").append(elemento).append(">\n");
            for (Campo c : campiDaInviare(r, lingua, esclusi)) {
                sb.append("    <").append(c.nome).append(" type=\"").append(escape(c.tipo)).append('"');
                for (Map.Entry<String, String> a : c.attributi.entrySet())
                    sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
                sb.append('>').append(escape(c.valore)).append("</").append(c.nome).append(">\n");
            }
            sb.append("  </").append(elemento).append(">\n");
        }
        return sb.append("</root>\n").toString();
    }

    /** La riga in JSON: numeri e booleani secondo il tipo, il resto come testo. */
    static JsonObject json(Riga r, String lingua, Set<String> esclusi) {
        JsonObject o = new JsonObject();
        for (Campo c : campiDaInviare(r, lingua, esclusi))
            o.add(c.nome, valoreJson(c.tipo, c.valore));
        return o;
    }

    static JsonPrimitive valoreJson(String tipo, String valore) {
        if ("Int64".equalsIgnoreCase(tipo) || "Int32".equalsIgnoreCase(tipo) || "NUMERICO".equalsIgnoreCase(tipo)) {
            try {
                return new JsonPrimitive(Long.parseLong(valore.trim()));
            } catch (NumberFormatException e) {
                return new JsonPrimitive(valore);
            }
        }
        if ("boolean".equalsIgnoreCase(tipo))
            return new JsonPrimitive("true".equalsIgnoreCase(valore.trim()));
        return new JsonPrimitive(valore);
    }

    static String escape(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
