/*
 * Downloads forwarding data for one element of a connection and collects it from XML. fetchElement
 * builds the URL from config keys and the current request's secondary data, downloads with
 * progress on the status view, and parses the response with this object as the handler. handle
 * fills the shared segments and coordinates vectors, which the getters then read. Because the
 * vectors are created lazily and not cleared, results from successive successful fetches pile up
 * in them. A parse failure replaces both vectors.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ForwardingDataLoader implements ActionHandler {
    private Vector segments;
    private Vector coordinates;

    public boolean fetchElement(RealtimeConnection conn, int elementId, ExtendedEditor statusView) {
        boolean success = false;
        // Three steps are declared; progress is set to 1 before the download, 2 before parsing and
        // 3 on success.
        statusView.beginSteps(3);

        UrlBuilder url = new UrlBuilder((String) Talnolor.config.get("URL_FW_SERVER"),
                                        (String) Talnolor.config.get("URL_FW_DOCUMENT"));
        Talnolor.addClientParams(url);

        // Extra parameters are read in pairs, URL_FW_KEY_n with URL_FW_VAL_n, until the first
        // missing index. With KEY_0 and KEY_1 present and KEY_2 absent, exactly two parameters are
        // added.
        int paramIndex = 0;
        while (Talnolor.config.containsKey("URL_FW_KEY_" + paramIndex)) {
            url.addParam((String) Talnolor.config.get("URL_FW_KEY_" + paramIndex),
                         (String) Talnolor.config.get("URL_FW_VAL_" + paramIndex));
            paramIndex++;
        }

        // Without secondary data nothing is downloaded and false is returned, and the steps begun
        // above are not ended.
        if (Talnolor.currentRequest.getSecondaryData() != null) {
            // A note equal to "---" is left out of the URL entirely.
            if (!Talnolor.currentRequest.getSecondaryData().getNote().equals("---")) {
                url.addParam((String) Talnolor.config.get("URL_FW_LD"),
                             Talnolor.currentRequest.getSecondaryData().getNote());
            }

            url.addParam((String) Talnolor.config.get("URL_FW_SEQNR"),
                         "" + Talnolor.currentRequest.getSecondaryData().getStartId());
            url.addParam((String) Talnolor.config.get("URL_FW_IDENT"),
                         Talnolor.currentRequest.getSecondaryData().getCaption());
            url.addParam((String) Talnolor.config.get("URL_FW_ELEMENT"),
                         "" + elementId);

            // the id has the form "<checksum>_<version>"
            String id = conn.getChecksum();
            // For "a1b2_7" this gives checksum "a1b2" and version "7"; an id without '_' makes
            // substring throw.
            String checksum = id.substring(0, id.indexOf('_'));
            String version = id.substring(id.indexOf('_') + 1);
            url.addParam((String) Talnolor.config.get("URL_FW_CHECKSUM"), checksum);
            url.addParam((String) Talnolor.config.get("URL_FW_VERSION"), version);

            statusView.setProgress(1);
            byte[] response = null;
            try {
                response = InternetControl.downloadBytes(
                    LocalizedTexts.replaceLangPlaceholders(url.build()), statusView);
            } catch (ConnectionException e) {
                // A failed download returns false whether or not the user cancelled.
                if (statusView.isCancelled()) {
                    // no-op
                }
                return success;
            }

            statusView.setProgress(2);
            XmlParser parser = new XmlParser(this);
            try {
                parser.parse(response);
            } catch (Exception e) {
                e.printStackTrace();
                // On a parse failure the coordinates vector is rebuilt with the two values from
                // the connection for this element, segments is cleared, and true is returned
                // without ending the steps. After this, getCoordinateCount reports 2 and
                // getSegmentCount reports 0.
                coordinates = new Vector();
                coordinates.addElement(conn.getSubItems(elementId));
                coordinates.addElement(conn.getSpans(elementId));
                segments = null;
                return true;
            }

            statusView.setProgress(3);
            statusView.endSteps();
            success = true;
        }
        return success;
    }

    @Override
    public void onBegin() { }

    @Override
    public void onFinish() { }

    /**
     * Attribute order does not matter because each key is matched by name. Unknown tags and
     * unknown attributes are ignored.
     */
    @Override
    public boolean handle(String tag, Hashtable attrs, boolean hasChildren, String content) {
        if (tag.equals("segment")) {
            String icon = "UNKNOWN";
            String text1 = "";
            String text2 = "";
            // Defaults apply when an attribute is absent or its number fails to parse: icon
            // "UNKNOWN", empty texts, startIdx 0 and endIdx 1.
            int startIdx = 0;
            int endIdx = 1;
            Enumeration keys = attrs.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) attrs.get(key);
                if (key.equals("icon"))
                    icon = value;
                else if (key.equals("text1"))
                    text1 = value;
                else if (key.equals("text2"))
                    text2 = value;
                else if (key.equals("startIdx")) {
                    try {
                        startIdx = Integer.parseInt(value);
                    } catch (Exception e) { }
                } else if (key.equals("endIdx")) {
                    try {
                        endIdx = Integer.parseInt(value);
                    } catch (Exception e) { }
                }
            }
            // Each segment is stored as a five-slot array in the order icon, text1, text2,
            // startIdx, endIdx, with the numbers kept as strings; getSegmentField indexes into
            // this order.
            String[] segData = { icon, text1, text2, "" + startIdx, "" + endIdx };
            if (segments == null)
                segments = new Vector();
            segments.addElement(segData);
        } else if (tag.equals("koord")) {
            Enumeration keys = attrs.keys();
            int[] coord = new int[2];
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) attrs.get(key);
                // Unlike the segment numbers, a bad x or y throws out of handle, and fetchElement
                // treats that as a parse failure. A missing x or y stays 0.
                if (key.equals("x"))
                    coord[0] = Integer.parseInt(value);
                else if (key.equals("y"))
                    coord[1] = Integer.parseInt(value);
            }
            if (coordinates == null)
                coordinates = new Vector();
            coordinates.addElement(coord);
        }
        return false;
    }

    public int getSegmentCount() {
        return segments == null ? 0 : segments.size();
    }

    public int getCoordinateCount() {
        return coordinates == null ? 0 : coordinates.size();
    }

    /**
     * segIndex must be below getSegmentCount; with no segments the vector is null and the call
     * throws.
     */
    public String getSegmentField(int segIndex, int fieldIndex) {
        return ((String[]) segments.elementAt(segIndex))[fieldIndex];
    }

    public int[] getCoordinate(int index) {
        return (int[]) coordinates.elementAt(index);
    }
}
