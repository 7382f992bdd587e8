/*
 * Converts PrintLine lists to and from a PrintTemplate XML document. createXML writes a
 * PrintTemplate root holding one PrintLine element per entry, with fixed name and version
 * attributes. sax reads the same layout back through a SAX handler. That handler creates the
 * Template when the root opens, collects lines as each PrintLine element closes, and attaches the
 * list when the root closes.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {
    private static final String TAG = XmlUtil.class.getSimpleName();

    /**
     * Writes each PrintLine as one element with its fields as attributes and its text, if any, as
     * content. Any exception logs and returns "".
     */
    public static String createXML(List<PrintLine> pts) {
        String xmlString = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "PrintTemplate");
            serializer.attribute("", "name", "GT");
            serializer.attribute("", "version", "");
            for (int i = 0; i < pts.size(); i++) {
                PrintLine pt = pts.get(i);
                serializer.startTag("", "PrintLine");

                String name = pt.getName();
                String title = pt.getTitle();
                String align = pt.getAlign();
                String textSize = pt.getTextsize();
                String feedpaper = pt.getFeedpaper();
                // gray is an int on PrintLine, so it is converted to text and written on every
                // line. name is the only attribute that is left out when absent.
                String gray = String.valueOf(pt.getGray());
                if (name != null) {
                    serializer.attribute("", "name", name);
                }
                serializer.attribute("", "title", title);
                serializer.attribute("", "textsize", textSize);
                serializer.attribute("", "align", align);
                serializer.attribute("", "feedpaper", feedpaper);
                serializer.attribute("", "gray", gray);
                if (pt.getText() != null) {
                    serializer.text(pt.getText());
                }
                serializer.endTag("", "PrintLine");
            }
            serializer.endTag("", "PrintTemplate");
            serializer.endDocument();
            // The string is read only after endDocument, which flushes the serializer's pending
            // output into the writer.
            xmlString = writer.toString();
            return xmlString;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "---createXML exception---");
        }
        return xmlString;
    }


    /**
     * Parses a stream laid out the way createXML writes it. Parser and I/O errors, and a gray
     * attribute that is not a number, propagate to the caller. If the document has no
     * PrintTemplate element, the returned template is null.
     */
    public static Template sax(InputStream inputStream) throws Exception {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        ContentHandler handler = new ContentHandler();

        sp.parse(inputStream, handler);
        return handler.getTemplate();

    }

    /**
     * Its state lives across callbacks: list is made in startDocument, printLine is the line being
     * read, and currentTag decides whether character data belongs to that line. sax creates a new
     * handler for each parse, so this state is never shared between documents.
     */
    private static class ContentHandler extends DefaultHandler {
        private Template template;
        private List<PrintLine> list;
        private String currentTag;
        private PrintLine printLine;

        @Override
        public void startDocument() throws SAXException {

            list = new ArrayList<>();
            super.startDocument();
        }


        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        // external entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentTag = qName;
            if ("PrintTemplate".equals(qName)) {
                template = new Template();
                String name = attributes.getValue("name");
                template.setName(name);
                String version = attributes.getValue("version");
                template.setVersion(version);
            } else if ("PrintLine".equals(qName)) {
                printLine = new PrintLine();
                String name = attributes.getValue("name");
                printLine.setName(name);
                String title = attributes.getValue("title");
                printLine.setTitle(title);
                String textSize = attributes.getValue("textsize");
                printLine.setTextsize(textSize);
                String align = attributes.getValue("align");
                printLine.setAlign(align);
                String feedPaper = attributes.getValue("feedpaper");
                printLine.setFeedpaper(feedPaper);
                String gray = attributes.getValue("gray");
                // gray is optional, so a missing or empty value leaves the PrintLine's own value
                // in place.
                if (gray != null && gray.length() > 0) printLine.setGray(Integer.parseInt(gray));
            }
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("PrintTemplate".equals(qName)) {
                // Lines are added to the list as each PrintLine element ends, but the template
                // receives the list only here, when the root closes.
                template.setPrintLineList(list);
            } else if ("PrintLine".equals(qName)) {
                list.add(printLine);
            }
            // Clearing currentTag on every end tag stops text after a closed element, such as
            // whitespace between PrintLine elements, from being appended to the previous line.
            currentTag = "";
            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Only character data directly inside a PrintLine is kept. Chunks are appended, so
            // the line holds the whole text delivered.
            if ("PrintLine".equals(currentTag)) {
                String content = new String(ch, start, length);
                String previous = printLine.getText();
                printLine.setText(previous == null ? content : previous + content);
            }
            super.characters(ch, start, length);
        }

        public Template getTemplate() {
            return template;
        }
    }
}
